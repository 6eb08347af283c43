/*
 * Stand-in for the commercial DICOM toolkit class com.archimed.dicom.network.Abort, which no
 * registry serves: an A-ABORT from the peer.
 */
package com.archimed.dicom.network;

public class Abort extends Response {
}
