package com.renreto.apush.utils;

/**
 * MD5 digests as the server computes them: com.renreto.util.MD5Util.
 */
public class MD5Util extends com.renreto.util.MD5Util {
}
