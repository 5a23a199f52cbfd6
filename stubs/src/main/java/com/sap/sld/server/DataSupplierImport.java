// Stand-in for the landscape directory's data-supplier intake: turns the posted sldinfo XML into CIM instances and associations.
package com.sap.sld.server;

import com.sap.sld.api.wbem.cim.CIMInstance;
import com.sap.sld.api.wbem.cim.CIMProperty;
import com.sap.sld.api.wbem.cim.CIMPropertyArray;
import com.sap.sld.api.wbem.cim.CIMReference;
import com.sap.sld.api.wbem.cim.CIMType;
import com.sap.sld.api.wbem.cim.CIMValueArray;
import com.sap.sld.api.wbem.cim.ElementName;
import com.sap.sld.api.wbem.exception.CIMException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The document: an sldinfo root (supplier_name, supplier_vendor, supplier_version, model_version)
 * holding groups; a group holds one rootclass and any number of memberclass elements, each with
 * instance elements of property elements (name attribute) with value elements.
 * <ul>
 * <li>rootclass (name = CIM class): each instance is created or updated; merge_properties="TRUE"
 * overwrites the given properties, otherwise an existing instance only gains the properties it
 * lacks.</li>
 * <li>memberclass (name, association_name, root_role, member_role, sync, clean): each instance is
 * created or updated (given properties overwrite), then associated to each root instance through
 * an association_name instance whose root_role refers to the root and member_role to the member.
 * sync="TRUE" deletes the root's other associations of that class to members of that class;
 * clean="LONE" then deletes such a member when no association refers to it any more.</li>
 * </ul>
 * A property with several value elements, or named in the array property list, is stored as an
 * array. A property without value element is stored unset.
 */
public class DataSupplierImport {

  private final InstanceStore mm_store;
  private final Collection<ElementName> mm_arrayProperties;

  public DataSupplierImport(InstanceStore store, Collection<ElementName> arrayProperties) {
    mm_store = store;
    mm_arrayProperties = arrayProperties;
  }

  public static Document parse(InputStream in) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(false);
    f.setExpandEntityReferences(false);
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    DocumentBuilder b = f.newDocumentBuilder();
    b.setErrorHandler(new org.xml.sax.helpers.DefaultHandler() {
      public void fatalError(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXException {
        throw e;
      }
    });
    return b.parse(in);
  }

  /**
   * Applies the document to the store, all or nothing; returns the number of instances written.
   * The caller holds the store's lock.
   */
  public int apply(Document doc) throws CIMException {
    java.util.Map<CIMReference, CIMInstance> before = mm_store.snapshot();
    try {
      return applyAll(doc);
    } catch (CIMException e) {
      mm_store.rollback(before);
      throw e;
    } catch (RuntimeException e) {
      mm_store.rollback(before);
      throw e;
    }
  }

  private int applyAll(Document doc) throws CIMException {
    Element root = doc.getDocumentElement();
    if (!"sldinfo".equals(root.getTagName())) {
      throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER,
          "data supplier document root is <" + root.getTagName() + ">, not <sldinfo>");
    }
    String supplier = root.getAttribute("supplier_name");
    if (supplier.length() == 0) {
      supplier = "unnamed data supplier";
    }
    int count = 0;
    for (Element group : children(root, "group")) {
      List<CIMReference> roots = new ArrayList<CIMReference>();
      for (Element rootClass : children(group, "rootclass")) {
        boolean overwrite = isTrue(rootClass.getAttribute("merge_properties"));
        for (Element instance : children(rootClass, "instance")) {
          roots.add(mm_store.supply(toInstance(required(rootClass, "name"), instance), overwrite, supplier));
          count++;
        }
      }
      for (Element member : children(group, "memberclass")) {
        ElementName memberClass = new ElementName(required(member, "name"));
        ElementName assoc = new ElementName(required(member, "association_name"));
        ElementName rootRole = new ElementName(required(member, "root_role"));
        ElementName memberRole = new ElementName(required(member, "member_role"));
        List<CIMReference> members = new ArrayList<CIMReference>();
        for (Element instance : children(member, "instance")) {
          members.add(mm_store.supply(toInstance(memberClass.getName(), instance), true, supplier));
          count++;
        }
        for (CIMReference r : roots) {
          for (CIMReference m : members) {
            mm_store.associate(assoc, rootRole, r, memberRole, m, supplier);
            count++;
          }
          if (isTrue(member.getAttribute("sync"))) {
            List<CIMReference> dropped = mm_store.dropOtherAssociations(assoc, rootRole, r, memberRole, memberClass, members);
            if ("LONE".equalsIgnoreCase(member.getAttribute("clean"))) {
              for (CIMReference d : dropped) {
                mm_store.deleteIfLone(d);
              }
            }
          }
        }
      }
    }
    return count;
  }

  private CIMInstance toInstance(String className, Element instance) throws CIMException {
    CIMInstance i = new CIMInstance(new ElementName(className));
    for (Element property : children(instance, "property")) {
      ElementName name = new ElementName(required(property, "name"));
      List<Element> values = children(property, "value");
      if (values.size() > 1 || mm_arrayProperties.contains(name)) {
        String[] v = new String[values.size()];
        for (int k = 0; k < v.length; k++) {
          v[k] = values.get(k).getTextContent();
        }
        i.setBaseProperty(new CIMPropertyArray(name, new CIMValueArray(v)));
      } else {
        i.setBaseProperty(new CIMProperty(name, CIMType.STRING, values.isEmpty() ? null : values.get(0).getTextContent()));
      }
    }
    return i;
  }

  private static String required(Element e, String attribute) throws CIMException {
    String v = e.getAttribute(attribute);
    if (v.length() == 0) {
      throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER, "<" + e.getTagName() + "> without " + attribute);
    }
    return v;
  }

  private static boolean isTrue(String v) {
    return "TRUE".equalsIgnoreCase(v);
  }

  private static List<Element> children(Element parent, String tag) {
    List<Element> l = new ArrayList<Element>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && tag.equals(((Element) n).getTagName())) {
        l.add((Element) n);
      }
    }
    return l;
  }
}
