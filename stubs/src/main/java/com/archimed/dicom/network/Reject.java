/*
 * Stand-in for the commercial DICOM toolkit class com.archimed.dicom.network.Reject, which no
 * registry serves: an A-ASSOCIATE-RJ from the peer.
 */
package com.archimed.dicom.network;

public class Reject extends Response {
}
