/*
 * Stand-in for the commercial DICOM toolkit class com.archimed.dicom.network.ResponsePolicy,
 * which no registry serves. Results are those of the A-ASSOCIATE-AC (0 acceptance, 1 user
 * rejection, 2 no reason, 3 abstract syntax not supported, 4 transfer syntaxes not supported).
 */
package com.archimed.dicom.network;

public class ResponsePolicy {

    public static int getResultForAbstractSyntax(Request request, Acknowledge ack, int abstractSyntax) {
        Integer r = ack.results.get(request.contextId(abstractSyntax));
        if (r == null)
            throw new IllegalStateException("no answer for abstract syntax " + abstractSyntax);
        return r;
    }
}
