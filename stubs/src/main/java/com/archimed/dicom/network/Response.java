/*
 * Stand-in for the commercial DICOM toolkit class com.archimed.dicom.network.Response, which no
 * registry serves: the peer's answer to an A-ASSOCIATE-RQ (Acknowledge, Reject or Abort).
 */
package com.archimed.dicom.network;

public abstract class Response {
}
