/*
 * Plain holder pairing an integer id with an integer face value.
 */
package com.dk.bpmonitor.bean;

public class CameraInfoWrapper {
	public int id;
	public int face;

}
