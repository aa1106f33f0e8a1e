/*
 * Checked exception that carries a message describing why a document could not be processed.
 */
package jpass.data;

/** Document processing error. */
public class DocumentProcessException extends Exception
{
	/** Constructor. */
	public DocumentProcessException(String message)
	{
		super(message);
	}
}
