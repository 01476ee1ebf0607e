package com.renreto.apush.utils;

/**
 * The push content cipher: the server's com.renreto.util.AES.
 */
public class AES extends com.renreto.util.AES {
}
