/*
 * Shared message texts for association failures. CFind and CMove use three of them for result
 * codes 1, 3 and 4, both in their error output and in the exceptions they throw.
 */
package imageserver.impl.dicom.softlink;

/**
 * Interface holding various message strings.
 */
public interface Messages {
	/**
	 * As interface fields these are implicitly public, static and final.
	 */
	String SOCKET_TIMEOUT = new String("Could not create socket. ");
	String ASSOC_NO_CREATE = new String("Could not create DICOM association. ");
	String NO_SPT_ABS_SYN = new String("JDT: Abstract syntax not supported. ");
	String NO_SPT_TRANS_SYN = new String("JDT: Transfer syntaxes not supported. ");
	String RJT_PRES_CTXT = new String("JDT: User rejection of presentation context. ");
	String REF_PRES_CTXT = new String("JDT: Refused presentation context 'cause the devil made 'em do it! ");
}
