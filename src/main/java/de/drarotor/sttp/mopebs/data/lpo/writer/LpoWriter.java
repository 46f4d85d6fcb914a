package de.drarotor.sttp.mopebs.data.lpo.writer;

import de.drarotor.sttp.mopebs.data.lpo.Event;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.lpo.Order;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

/**
 * This writes one labelled partial order as XML: an lpos root holding one lpo element (id, name),
 * which holds one empty element per event and per order with their fields as attributes.
 */
public class LpoWriter {

	private final LabelledPartialOrder lpo;
	private final File file;

	/**
	 * This writes to the order's own file.
	 */
	public LpoWriter(LabelledPartialOrder lpo) {
		// Saving through this constructor overwrites the order's own file.
		this(lpo, lpo.getLpoFile());
	}

	public LpoWriter(LabelledPartialOrder lpo, File file) {
		this.lpo = lpo;
		this.file = file;
	}

	/**
	 * Errors are printed, so the caller cannot tell a failed save.
	 */
	public void save() {
		// FileOutputStream empties the file first, so an exception partway through leaves a
		// partial file.
		try (OutputStream out = new FileOutputStream(file)) {
			// The stream and the declaration both name UTF-8, so they agree.
			XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			w.writeStartDocument("UTF-8", "1.0");
			// The newlines and tabs only lay out the file for reading.
			w.writeCharacters("\n");
			w.writeStartElement("lpos");
			w.writeCharacters("\n\t");
			w.writeStartElement("lpo");
			// writeAttribute escapes markup characters such as & and <.
			w.writeAttribute("id", lpo.getId());
			w.writeAttribute("name", lpo.getName());
			for (Event e : lpo.getEvents()) {
				w.writeCharacters("\n\t\t");
				w.writeEmptyElement("event");
				w.writeAttribute("id", e.getId());
				w.writeAttribute("label", e.getLabel());
				w.writeAttribute("x", String.valueOf(e.getX()));
				w.writeAttribute("y", String.valueOf(e.getY()));
				w.writeAttribute("width", String.valueOf(e.getWidth()));
				w.writeAttribute("height", String.valueOf(e.getHeight()));
				w.writeAttribute("offsetx", String.valueOf(e.getOffsetX()));
				w.writeAttribute("offsety", String.valueOf(e.getOffsetY()));
			}
			for (Order o : lpo.getOrders()) {
				w.writeCharacters("\n\t\t");
				w.writeEmptyElement("order");
				w.writeAttribute("id", o.getId());
				// Every order needs a start and an end. They are written as event ids, which the
				// parser maps back to events.
				w.writeAttribute("start", o.getStart().getId());
				w.writeAttribute("end", o.getEnd().getId());
				w.writeAttribute("userdrawn", String.valueOf(o.isUserDrawn()));
				w.writeAttribute("skeletton", String.valueOf(o.isSkeletton()));
				w.writeAttribute("inscription", o.getInscription());
				w.writeAttribute("offsetx", String.valueOf(o.getOffsetX()));
				w.writeAttribute("offsety", String.valueOf(o.getOffsetY()));
			}
			w.writeCharacters("\n\t");
			// The first end closes lpo, the second closes lpos.
			w.writeEndElement();
			w.writeCharacters("\n");
			w.writeEndElement();
			w.writeCharacters("\n");
			w.writeEndDocument();
			// Closing the XMLStreamWriter does not close the stream; the try block closes it.
			w.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
