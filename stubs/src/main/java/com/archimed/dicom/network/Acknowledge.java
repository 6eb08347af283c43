/*
 * Stand-in for the commercial DICOM toolkit class com.archimed.dicom.network.Acknowledge, which
 * no registry serves: an A-ASSOCIATE-AC, with the result and transfer syntax per context id and
 * the peer's maximum PDU length.
 */
package com.archimed.dicom.network;

import java.util.HashMap;
import java.util.Map;

public class Acknowledge extends Response {

    final Map<Integer, Integer> results = new HashMap<Integer, Integer>();
    final Map<Integer, String> transferSyntaxes = new HashMap<Integer, String>();
    int maxPduLength;
}
