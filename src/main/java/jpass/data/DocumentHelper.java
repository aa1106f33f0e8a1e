/*
 * Loads and saves an Entries document as a file whose bytes are encrypted and decrypted by the
 * smart card held by the CardsManager singleton. Reading pulls the whole file into memory, has the
 * card decrypt it and unmarshals the plain XML through a shared JAXB converter. Writing marshals
 * to memory, has the card encrypt the bytes and then writes them out. The card must already be
 * initialised through CardsManager before either call.
 */
package jpass.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.bind.JAXBException;

import jpass.smartcard.CardsManager;
import jpass.util.StringUtils;
import jpass.xml.bind.Entries;
import jpass.xml.converter.JAXBConverter;

/**
 * Simple class for working with documents.
 *
 */
public final class DocumentHelper
{
	private final String fileName;
	/**
	 * Only tested for null when writing, to choose the marshal flag; the bytes themselves are
	 * never used for encryption here.
	 */
	private final byte[] key;
	/**
	 * Shared by every instance and built once from the Entries class and the entries schema path.
	 */
	private static final JAXBConverter<Entries> CONVERTER = new JAXBConverter<Entries>(Entries.class, "resources/schemas/entries.xsd");
	
	
	/**
	 * Constructor.
	 * 
	 * @param fileName Document file name
	 * @param key Encryption key
	 */
	private DocumentHelper(String fileName, byte[] key)
	{
		this.fileName = fileName;
		this.key = key;
	}


	/**
	 * Creates and returns a new instance of the document helper.
	 * 
	 * @param fileName Document file name
	 * @return A new instance of the document helper
	 */
	public static DocumentHelper newInstance(String fileName)
	{
		return new DocumentHelper(fileName, null);
	}


	/**
	 * Creates and returns a new instance of the document helper.
	 * 
	 * @param fileName Document file name
	 * @param key Key (cypher)
	 * @return A new instance of the document helper
	 */
	public static DocumentHelper newInstance(String fileName, byte[] key)
	{
		return new DocumentHelper(fileName, key);
	}


	/**
	 * Reads a document.
	 *
	 * @return An "Entries" object instance
	 * @throws FileNotFoundException Document file not found
	 * @throws IOException An I/O exception has occurred
	 * @throws DocumentProcessException A document reading error has occurred
	 */
	public Entries readDocumentCard() throws FileNotFoundException, IOException, DocumentProcessException, Exception
	{
		InputStream inputStream = null;

		try
		{
                        /* Read the encrypted data from the file */
                        Path path = Paths.get(fileName);
                        // The whole file is read at once, so its size is bounded by memory; a
                        // missing file raises NoSuchFileException from Files, not
                        // FileNotFoundException.
                        byte[] data = Files.readAllBytes(path);
                        // Built the same way as in writeDocumentCard, so the read uses the same IV
                        // the file was written with.
                        byte[] IV = new byte[16];
                        /* Decrypt the data on the card */
                        byte[] decrypted = CardsManager.getInstance().decryptBytes(IV, data);                       
                        inputStream = new ByteArrayInputStream(decrypted);
                       
			// Card errors from decryptBytes are not caught here and leave as plain Exception,
			// while JAXB failures are converted below.
			return CONVERTER.unmarshal(inputStream);
		}
		catch (JAXBException ex)
		{
			// Uses the linked exception's message when one is set, otherwise the JAXBException's
			// own message, and passes it through stripString.
			throw new DocumentProcessException(StringUtils.stripString(ex.getLinkedException() == null ? ex.getMessage() : ex.getLinkedException().getMessage()));
		}
		finally
		{
			// Still null when reading or decryption failed before the stream was created.
			if (inputStream != null)
			{
				inputStream.close();
			}
		}
	}

	/**
	 * Writes a document.
	 *
	 * @param document Document to write
	 * 
	 * @throws DocumentProcessException A document writing error has occurred
	 * @throws IOException An I/O exception has occurred
	 */
	public void writeDocumentCard(Entries document) throws DocumentProcessException, IOException
	{
		OutputStream outputStream = null;

		try
		{
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        
			// With no key the flag passed to marshal is true, and with a key it is false; what the
			// flag does lies in JAXBConverter.
			if (key == null)
			{                            
                                CONVERTER.marshal(document, stream, true); 
			}
			else
			{
                                CONVERTER.marshal(document, stream, false);
			}
                        /* Encrypt the marshalled data on the card and write it to the file */
                        byte[] IV = new byte[16];
                        byte[] encrypted = CardsManager.getInstance().encryptBytes(IV, stream.toByteArray());
			// The file is opened only after encryption succeeds, so a card failure leaves the
			// existing file untouched.
			outputStream = new FileOutputStream(fileName);
                        outputStream.write(encrypted);
		}
		catch (JAXBException ex)
		{
			throw new DocumentProcessException(StringUtils.stripString(ex.getLinkedException() == null ? ex.getMessage() : ex.getLinkedException().getMessage()));
		}
            catch (Exception ex) {
                // Catches everything else, including card errors and IOExceptions from opening or
                // writing the file, and rewraps it keeping only the message.
                throw new DocumentProcessException(ex.getMessage());
            }
            finally
		{
			// close can still throw an IOException, which escapes unwrapped.
			if (outputStream != null)
			{
				outputStream.close();
			}
		}
	}
}
