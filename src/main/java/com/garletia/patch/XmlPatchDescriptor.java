/*
 * Builds a PatchDescriptor from an XML stream during construction. The constructor parses the
 * whole stream into a DOM, parseDocument checks the root's version attribute and then reads id,
 * description, required and incompatible id lists and date from the root's child elements through
 * the small getXValue helpers, which all begin from getTextValue. The getters return those parsed
 * fields; no properties map is provided.
 */
package com.garletia.patch;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.collections.Transformer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.util.xmlsecurity.XMLSecureFactories;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML version #1 implementation.
 * 
 * Callers must invoke the constructor with a stream containing the xml formatted patch descriptor.
 */
public class XmlPatchDescriptor implements PatchDescriptor {

  public static final int VERSION = 1;
  /**
   * Shared by all instances; built from the default XMLSecureFactories setup.
   */
  private static final DocumentBuilderFactory dbf = XMLSecureFactories
      .createDefault().getDocumentBuilderFactory();
  /**
   * Used both to parse the date element and to format it in toString().
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

  private Document dom;

  private Long id;
  private String description;
  private Date date;
  private List incompatible;
  private List required;

  private static final Log logger = LogFactory.getLog(XmlPatchDescriptor.class);
  
  /**
   * Turns each list element's text into a Long, so the lists can be compared with Long ids;
   * non-numeric text throws NumberFormatException.
   */
  private static final Transformer longTransformer = new Transformer() {

    public Object transform(Object input) {
      return new Long(input.toString());
    }
  };

  /**
   * Loads patch descriptor data from an xml instance.
   * 
   * @param xml the xml instance.
   * @throws java.lang.Exception if there was an error parsing the xml.
   */
  public XmlPatchDescriptor(InputStream xml) throws Exception {
    // Parsing and field extraction both happen here, so a bad descriptor fails at construction.
    dom = dbf.newDocumentBuilder().parse(xml);
    parseDocument();
    if(logger.isDebugEnabled()) {
      logger.debug("Parsed descriptor " + this);
    }
  }

  private void parseDocument() throws Exception {
    // get the root element
    Element element = dom.getDocumentElement();
    // check the version
    int version = Integer.parseInt(element.getAttribute("version"));
    if (version != VERSION) {
      throw new Exception("Patch descriptor version does not match. Expected \"" + VERSION + "\", "
          + "but found \"" + version + "\"");
    }
    
    NodeList nl = element.getChildNodes();
    if (nl != null && nl.getLength() > 0) {
      for (int i = 0; i < nl.getLength(); i++) {
        // get the patch info element
        if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
          Element el = (Element) nl.item(i);
          id = getLongValue(el, "id");
          description = getTextValue(el, "description");
          incompatible = getListValue(el, "incompatible", longTransformer);
          required = getListValue(el, "required", longTransformer);
          date = getDateValue(el, "date");
        }
      }
    }
  }

  private String getTextValue(Element element, String tag) {
    String toReturn = null;
    NodeList nl = element.getElementsByTagName(tag);
    if (nl != null && nl.getLength() > 0) {
      Element el = (Element) nl.item(0);
      // Takes the first matching descendant at any depth and the value of its first child node;
      // null when no element has that tag.
      toReturn = el.getFirstChild().getNodeValue();
    }
    return toReturn;
  }

  private Long getLongValue(Element element, String tag) {
    // A missing tag yields null text, which the Long constructor rejects.
    return new Long(getTextValue(element, tag));
  }

  private Date getDateValue(Element element, String tag) throws ParseException {
    // Expects the form year-month-day, e.g. "2000-01-31".
    return dateFormat.parse(getTextValue(element, tag));
  }

  private List getListValue(Element element, String tag, Transformer transformer) {
    List toReturn = new ArrayList();

    // A missing tag gives an empty list, never null, so the null checks in the initializer always
    // pass for XML descriptors.
    NodeList nl = element.getElementsByTagName(tag);
    if (nl != null && nl.getLength() > 0) {
      Element el = (Element) nl.item(0);
      NodeList childNodes = el.getChildNodes();
      for (int i = 0; i < childNodes.getLength(); i++) {
        if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
          // Reads each element child's text; e.g. <required><p>3</p><p>5</p></required> yields [3,
          // 5].
          toReturn.add(transformer.transform(childNodes.item(i).getFirstChild().getNodeValue()));
        }
      }
    }
    return toReturn;
  }
  
  public String toString() {
    return "{id=" + id + " releaseDate=" + dateFormat.format(date) + " required=" + required + " incompatible="
        + incompatible + " version=" + VERSION + "}";
  }

  public Long getId() {
    return id;
  }

  public Date getDate() {
    return date;
  }

  public String getDescription() {
    return description;
  }

  public List getRequiredPatches() {
    return required;
  }

  public List getIncompatiblePatches() {
    return incompatible;
  }

  public Map getProperties() {
    // Always null, which the interface permits.
    return null;
  }

}
