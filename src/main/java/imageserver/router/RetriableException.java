package imageserver.router;

/**
 * Thrown when this application should attempt this operation a second time.
 */
public class RetriableException extends RuntimeException {

	/**
	 * Unchecked, so execute() can throw it. NodeQueue catches it to schedule a retry.
	 */
	private static final long serialVersionUID = 4924225314127702928L;

	public RetriableException( String string ) {
		super( string );
	}

	public RetriableException() {
	}

}
