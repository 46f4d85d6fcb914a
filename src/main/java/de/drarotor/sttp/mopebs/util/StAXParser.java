/*
 * Base for event-driven XML readers. parse streams the file with StAX and calls hooks for element
 * starts, attributes, element ends and non-whitespace text. Only startElement must be implemented,
 * and the other hooks do nothing unless overridden. Other event types, such as comments, are
 * dropped.
 */
package de.drarotor.sttp.mopebs.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public abstract class StAXParser {

	protected File file = null;

	public StAXParser(File xmlfile) {
		this.file = xmlfile;
	}

	public void attribute(Attribute attribute) {
	}

	public void characters(Characters characters) {
	}

	public void endElement(EndElement end) {
	}

	/**
	 * Errors are printed and false is returned, so the caller can tell a failed parse from an
	 * empty one. The input stream is closed when parsing ends.
	 */
	public final boolean parse() {
		try (FileInputStream in = new FileInputStream(file)) {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// do not resolve external entities of the parsed file
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLEventReader parser = factory.createXMLEventReader(in);
			while (parser.hasNext()) {
				XMLEvent event = parser.nextEvent();
				handleEvent(event);
				// Closes the event reader at the end of the document, while try-with-resources
				// closes the file stream.
				if (event.getEventType() == XMLEvent.END_DOCUMENT) {
					parser.close();
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void handleEvent(XMLEvent event) {
		switch (event.getEventType()) {
		case XMLEvent.START_ELEMENT:
			handleStartEvent(event);
			break;
		case XMLEvent.END_ELEMENT:
			endElement(event.asEndElement());
			break;
		case XMLEvent.CHARACTERS:
			handleWhiteSpace(event);
			break;
		}
	}

	private void handleWhiteSpace(XMLEvent event) {
		Characters ch = event.asCharacters();
		// Text made only of whitespace, such as indentation between tags, is not passed on.
		if (!ch.isWhiteSpace()) {
			characters(ch);
		}
	}

	private void handleStartEvent(XMLEvent event) {
		StartElement element = event.asStartElement();
		startElement(element);
		// startElement runs before the element's attributes are delivered, so a subclass can
		// record the element before it sees them.
		handleAttributes(element.getAttributes());
	}

	private void handleAttributes(Iterator<?> attributes) {
		while (attributes.hasNext()) {
			// StAX returns attributes through a raw Iterator, so each one is cast.
			Attribute attr = (Attribute) attributes.next();
			attribute(attr);
		}
	}

	public abstract void startElement(StartElement start);
}
