/*
 * Stand-in for the commercial DICOM toolkit class com.archimed.dicom.network.Request, which no
 * registry serves: the A-ASSOCIATE-RQ an Association sends. Presentation contexts get the odd
 * ids 1, 3, 5, ... in the order they are added.
 */
package com.archimed.dicom.network;

import java.util.ArrayList;
import java.util.List;

public class Request {

    String calledTitle = "";
    String callingTitle = "";
    final List<int[]> contexts = new ArrayList<int[]>();

    public void setCalledTitle(String title) {
        calledTitle = title;
    }

    public void setCallingTitle(String title) {
        callingTitle = title;
    }

    /** Proposes the abstract syntax with the given transfer syntaxes (UID constants). */
    public void addPresentationContext(int abstractSyntax, int[] transferSyntaxes) {
        int[] c = new int[transferSyntaxes.length + 2];
        c[0] = 2 * contexts.size() + 1;
        c[1] = abstractSyntax;
        System.arraycopy(transferSyntaxes, 0, c, 2, transferSyntaxes.length);
        contexts.add(c);
    }

    int contextId(int abstractSyntax) {
        for (int[] c : contexts)
            if (c[1] == abstractSyntax)
                return c[0];
        throw new IllegalArgumentException("abstract syntax " + abstractSyntax + " was not proposed");
    }
}
