package pelbevia.tools;

import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/******************************************************************/
/* This class is used for analyze Error.                          */
/* It returns a hashmap of errno and error information.           */
/******************************************************************/
public class GetXmlToMap extends DefaultHandler {
    // this constant represents which tags can be read.
    // Macro is stand for errno, and comment is stand for error info.
    private static final String[] TAG = {"MACRO", "comment"};
    // this variable represents when there has a begin tag,
    // and reset false when there comes the end tag.
    private boolean [] isTag = {false, false};
    // this array saves the tag information that read from xml file.
    private String [] values = {"", ""};
    // this map is used to return value of the method.
    // it holds errno as key, and hold error infomation as value.
    private HashMap map;

    // does not need parameters.
    // initial map.
    public GetXmlToMap() {
        super();
	map = new HashMap();
    }

    // This method analyse xml to generate a hashmap.
    // It can hold errno as key, and hold the error information as value.
    public static HashMap getMap(String url) {
        try {
	    SAXParserFactory spf = SAXParserFactory.newInstance();
	    // do not resolve external entities or DTDs.
	    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    // This is a parser-specific feature. A parser that does not recognize it throws, and then
	    // getMap returns null.
	    spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    SAXParser saxParser = spf.newSAXParser();
	    GetXmlToMap xh = new GetXmlToMap();
            saxParser.parse(url, xh);
	    // get information from handler.
	    HashMap map = xh.getMap();
	    System.out.println("Error description");
	    System.out.println(map);
	    return map;
        } catch (Exception ex) {
	    ex.printStackTrace();
        }
	// The result is null on any parse or setup failure, so callers must check for it.
	return null;
    }

    // It Code controls the behavior of the parser.
    // When the beginning of a element is resolved,
    // this method will be called.
    public void startElement(String uri, String ln, String qName,
			     Attributes attributes) throws SAXException {
	// If a element name is in TAG, this tag would set true.
	for (int i = 0; i < TAG.length; i++)
	    if (qName.equals(TAG[i])) {
		isTag[i] = true;
		// Clearing the value at each start tag keeps text from an earlier element of the same name
		// from carrying over.
		values[i] = "";
	    }
    }

    // It Code controls the behavior of the parser.
    // When the end of an element is reached, this method will be called.
    public void endElement(String uri, String ln, String qName)
	throws SAXException {
	// If a element name is in TAG, this tag would set false.
	for (int i = 0; i < TAG.length; i++)
	    if (qName.equals(TAG[i]))
		isTag[i] = false;
    }

    // It Code controls the behavior of the parser.
    // When character data is read, this method will be called.
    public void characters(char[] ch, int start, int length)
	throws SAXException {
	// get value between begin tag and end tag.
	for (int i = 0; i < TAG.length; i++)
	    if (isTag[i]) {
		// the text may come in several pieces.
		values[i] += new String(ch, start, length);
		// when the comment text is read,
		// it will save the pair to the map.
		if (i == 1) {
		    // remove blanks.
		    values[0] = values[0].trim();
		    // The pair is stored again on every chunk of comment text, so the last put holds the
		    // whole text. The key is the most recent MACRO text, and a repeated key replaces the
		    // earlier entry.
		    map.put(values[0], values[1].trim());
		}
	    }
    }

    // returns the hashmap that saved all the errno.
    public HashMap getMap() { return map;}
}
