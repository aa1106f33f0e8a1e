/*
 * Converts between XML streams and objects of one JAXB-bound class, validating both reading and
 * writing against an XML Schema loaded from the class path. Every call builds a fresh JAXBContext
 * and Schema, so calls share only the two constructor fields.
 */
package jpass.xml.converter;

import java.io.*;

import javax.xml.bind.*;
import javax.xml.validation.*;

/** XML converter that validates against a schema. */
public final class JAXBConverter<T>
{
	private final Class<T> documentClass;
	/**
	 * Name of a class-path resource, resolved through this class's loader.
	 */
	private final String schemaFile;


	/** Constructor. */
	public JAXBConverter(Class<T> documentClass, String schemaFile)
	{
		this.documentClass = documentClass;
		this.schemaFile = schemaFile;
	}


	private Schema getSchema() throws JAXBException
	{
		try
		{
			return SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema").newSchema(getClass().getClassLoader().getResource(schemaFile));
		}
		catch (Exception ex)
		{
			// Wraps any failure to find or parse the schema so that callers handle a single
			// exception type.
			throw new JAXBException(ex);
		}
	}


	/** Reads a document from XML. */
	public T unmarshal(InputStream inputStream) throws JAXBException
	{
		Unmarshaller unmarshaller = JAXBContext.newInstance(documentClass).createUnmarshaller();
		// With a schema set, input that breaks the schema makes unmarshal throw rather than return
		// a partial object.
		unmarshaller.setSchema(getSchema());
		// Throws ClassCastException if the root element binds to some other class.
		return documentClass.cast(unmarshaller.unmarshal(inputStream));
	}


	/** Writes a document as XML. */
	public void marshal(T document, OutputStream outputStream, boolean formattedOutput) throws JAXBException
	{
		Marshaller marshaller = JAXBContext.newInstance(documentClass).createMarshaller();
		marshaller.setSchema(getSchema());
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formattedOutput);
		marshaller.marshal(document, outputStream);
	}
}
