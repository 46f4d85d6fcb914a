/*
 * Streams an XES log into a WordTree: each trace starts a new word, and each event whose lifecycle
 * is complete adds its name as a letter. A stack of lower-cased tag names shows whether incoming
 * attributes belong to a string element. Key and value attributes read inside an event are held
 * until the string element closes, where they become the event name or the lifecycle transition.
 */
package de.drarotor.sttp.mopebs.data.xes.parser;

import de.drarotor.sttp.mopebs.data.xes.WordTree;
import de.drarotor.sttp.mopebs.util.StAXParser;

import java.io.File;
import java.util.Vector;

import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;

public class XESParser extends StAXParser {
	
	private Vector<String> path;
	private WordTree tree;
	
	private boolean event = false;
	private String key = null;
	private String value = null;
		
	private String eventname;
	private String lifecycle;
	
	private long traces = 0;
	
	
	public XESParser(File xesfile) {
		super(xesfile);
		path = new Vector<>();
		tree = new WordTree();
	}
	
	public WordTree getWordTree() {
		return tree;
	}
	
	@Override
	public void startElement(StartElement start) {
		String name = start.getName().getLocalPart();
		// Tag names are lower-cased, so matching of trace, event and string ignores case.
		name = name.toLowerCase();
		path.addElement(name);
		if (name.equals("trace")) {
			tree.newWord();
			traces++;
		} else if (name.equals("event")) {
			event = true;
		}
	}
	
	public long getNumberOfTraces() {
		return traces;
	}
	
	
	@Override
	public void attribute(Attribute attribute) {
		String name = attribute.getName().getLocalPart().toLowerCase();
		// Attributes arrive after startElement has pushed their element, so lastElement is the
		// element that owns them. The key is lower-cased for matching, but the value keeps its
		// case.
		if (event && name.equals("key") && path.lastElement().equals("string")) {
			key = attribute.getValue().toLowerCase();
		} else if (event && name.equals("value") && path.lastElement().equals("string")) {
			value = attribute.getValue();
		}
	}

	@Override
	public void endElement(EndElement end) {
		path.remove(path.size()-1);
		String name = end.getName().getLocalPart();
		name = name.toLowerCase();
		
		if (name.equals("event")) {
			event = false;
			// lifecycle and eventname carry over from earlier events. Until a lifecycle has been
			// seen, events count as complete.
			if (lifecycle == null || lifecycle.toLowerCase().equals("complete")){
				tree.addLetter(eventname);
			}			
		} else if (name.equals("string")) {
			// key and value are not reset after use, so a later string element without a key
			// attribute is handled under the previous key.
			if (key != null && key.equals("concept:name")) {
				eventname = value;							
			} else if (key != null && key.equals("lifecycle:transition")) {
				lifecycle = value;
			}
		}
	}
	
	@Override
	public void characters(Characters characters) {
		// Text content is ignored, and everything read here comes from attributes.
		return;
	}

	

}
