// Stand-in for the landscape directory's repository: CIM instances and associations kept in memory and in one file.
package com.sap.sld.server;

import com.sap.sld.api.wbem.cim.CIMElementList;
import com.sap.sld.api.wbem.cim.CIMInstance;
import com.sap.sld.api.wbem.cim.CIMObjectWithReference;
import com.sap.sld.api.wbem.cim.CIMProperty;
import com.sap.sld.api.wbem.cim.CIMPropertyReference;
import com.sap.sld.api.wbem.cim.CIMReference;
import com.sap.sld.api.wbem.cim.CIMType;
import com.sap.sld.api.wbem.cim.CIM_Util;
import com.sap.sld.api.wbem.cim.ElementName;
import com.sap.sld.api.wbem.client.WBEMCall;
import com.sap.sld.api.wbem.exception.CIMException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keys: an instance with reference properties is an association and is identified by them;
 * any other instance by its CreationClassName and Name (CreationClassName is filled in with the
 * class name when missing). Key properties can't be changed. Deleting an instance deletes the
 * associations that refer to it. The directory keeps these qualifiers on every instance:
 * creation time, last modification time, last data-supplier sync time and the supplier type.
 * Callers synchronize on the store for a whole request and call saveIfChanged at its end.
 */
public class InstanceStore {

  public static final ElementName Q_CREATION_TIME = new ElementName("SAP_CreationTime");
  public static final ElementName Q_MODIFICATION_TIME = new ElementName("SAP_LastModificationTime");
  public static final ElementName Q_SYNC_TIME = new ElementName("SAP_ProviderSyncTime");
  public static final ElementName Q_SUPPLIER_TYPE = new ElementName("SAP_DataSupplierType");

  static final ElementName NAME = new ElementName("Name");
  static final ElementName CREATION_CLASS_NAME = new ElementName("CreationClassName");

  private final File mm_file;
  private final Map<CIMReference, CIMInstance> mm_instances = new LinkedHashMap<CIMReference, CIMInstance>();
  private boolean mm_changed = false;

  public InstanceStore(File file) throws IOException {
    mm_file = file;
    load();
  }

  public File getFile() {
    return mm_file;
  }

  // ---- persistence ----

  private void load() throws IOException {
    if (!mm_file.exists()) {
      return;
    }
    InputStream in = new FileInputStream(mm_file);
    try {
      List<?> list = (List<?>) WBEMCall.read(in);
      for (Object o : list) {
        CIMInstance i = (CIMInstance) o;
        mm_instances.put(referenceOf(i), i);
      }
    } catch (ClassNotFoundException e) {
      throw new IOException("cannot read the store " + mm_file + ": " + e, e);
    } catch (CIMException e) {
      throw new IOException("bad instance in the store " + mm_file + ": " + e.getMessage(), e);
    } finally {
      in.close();
    }
  }

  /** Writes the store to its file (through a temporary file) if anything changed. */
  public synchronized void saveIfChanged() throws IOException {
    if (!mm_changed) {
      return;
    }
    File dir = mm_file.getAbsoluteFile().getParentFile();
    if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("cannot create " + dir);
    }
    File tmp = new File(mm_file.getPath() + ".tmp");
    OutputStream out = new FileOutputStream(tmp);
    try {
      WBEMCall.write(new ArrayList<CIMInstance>(mm_instances.values()), out);
    } finally {
      out.close();
    }
    if (!tmp.renameTo(mm_file)) {
      if (!mm_file.delete() || !tmp.renameTo(mm_file)) {
        throw new IOException("cannot replace " + mm_file);
      }
    }
    mm_changed = false;
  }

  /** A copy of the store's content, for rollback. */
  synchronized Map<CIMReference, CIMInstance> snapshot() {
    Map<CIMReference, CIMInstance> copy = new LinkedHashMap<CIMReference, CIMInstance>();
    for (Map.Entry<CIMReference, CIMInstance> e : mm_instances.entrySet()) {
      copy.put(e.getKey(), e.getValue().copy());
    }
    return copy;
  }

  /** Puts back the content of a snapshot. */
  synchronized void rollback(Map<CIMReference, CIMInstance> snapshot) {
    mm_instances.clear();
    mm_instances.putAll(snapshot);
  }

  public synchronized int size() {
    return mm_instances.size();
  }

  // ---- keys ----

  /** The path of an instance, from its reference properties or else CreationClassName and Name. */
  public static CIMReference referenceOf(CIMInstance instance) throws CIMException {
    CIMReference ref = new CIMReference(null, null, instance.getClassName());
    boolean association = false;
    for (CIMProperty p : instance.getProperties()) {
      if (p instanceof CIMPropertyReference) {
        CIMReference target = ((CIMPropertyReference) p).getReference();
        if (target == null) {
          throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER, "reference " + p.getName() + " is null");
        }
        ref.setKey(new CIMReference.CIMKey(p.getName(), CIMType.REFERENCE, target.getObjectPath()));
        association = true;
      }
    }
    if (!association) {
      String name = instance.getValue(NAME);
      if (name == null) {
        throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER,
            "instance of " + instance.getClassName() + " has no Name");
      }
      String ccn = instance.getValue(CREATION_CLASS_NAME);
      ref.setKey(new CIMReference.CIMKey(CREATION_CLASS_NAME, CIMType.STRING,
          ccn != null ? ccn : instance.getClassName().getName()));
      ref.setKey(new CIMReference.CIMKey(NAME, CIMType.STRING, name));
    }
    return ref;
  }

  private static boolean isKey(CIMInstance instance, ElementName name) {
    CIMProperty p = instance.hasProperty(name) ? instance.getProperty(name) : null;
    if (p instanceof CIMPropertyReference) {
      return true;
    }
    boolean association = false;
    for (CIMProperty q : instance.getProperties()) {
      association |= q instanceof CIMPropertyReference;
    }
    return !association && (name.equals(NAME) || name.equals(CREATION_CLASS_NAME));
  }

  // ---- reading ----

  public synchronized boolean exists(CIMReference ref) {
    return mm_instances.containsKey(ref);
  }

  /** The stored instance itself (not a copy), or null. */
  synchronized CIMInstance lookup(CIMReference ref) {
    return mm_instances.get(ref);
  }

  private CIMInstance stored(CIMReference ref) throws CIMException {
    if (ref == null) {
      throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER, "reference is null");
    }
    CIMInstance i = mm_instances.get(ref);
    if (i == null) {
      throw new CIMException(CIMException.CIM_ERR_NOT_FOUND, "instance " + ref + " not found");
    }
    return i;
  }

  private static CIMInstance view(CIMInstance stored, boolean includeQualifiers, ElementName[] propertyList) {
    CIMInstance c = stored.copy();
    if (!includeQualifiers) {
      c.clearQualifiers();
    }
    if (propertyList != null) {
      List<ElementName> keep = java.util.Arrays.asList(propertyList);
      for (CIMProperty p : c.getProperties()) {
        if (!keep.contains(p.getName())) {
          c.removeProperty(p.getName());
        }
      }
    }
    return c;
  }

  public synchronized CIMInstance getInstance(CIMReference ref, boolean includeQualifiers,
      ElementName[] propertyList) throws CIMException {
    return view(stored(ref), includeQualifiers, propertyList);
  }

  public synchronized CIMElementList enumerateInstances(ElementName className, boolean includeQualifiers,
      ElementName[] propertyList) {
    CIMElementList list = new CIMElementList();
    for (Map.Entry<CIMReference, CIMInstance> e : mm_instances.entrySet()) {
      if (className == null || e.getValue().getClassName().equals(className)) {
        list.add(new CIMObjectWithReference(e.getKey(), view(e.getValue(), includeQualifiers, propertyList)));
      }
    }
    return list;
  }

  /** Associations of class associationClass (any if null) with a reference (named role, if given) to ref. */
  private List<Map.Entry<CIMReference, CIMInstance>> associationsOf(CIMReference ref, ElementName associationClass,
      ElementName role) {
    List<Map.Entry<CIMReference, CIMInstance>> result = new ArrayList<Map.Entry<CIMReference, CIMInstance>>();
    for (Map.Entry<CIMReference, CIMInstance> e : mm_instances.entrySet()) {
      CIMInstance a = e.getValue();
      if (associationClass != null && !a.getClassName().equals(associationClass)) {
        continue;
      }
      for (CIMProperty p : a.getProperties()) {
        if (p instanceof CIMPropertyReference && (role == null || p.getName().equals(role))
            && ref.equals(((CIMPropertyReference) p).getReference())) {
          result.add(e);
          break;
        }
      }
    }
    return result;
  }

  public synchronized CIMElementList associators(CIMReference ref, ElementName associationClass,
      ElementName resultClass, ElementName role, ElementName resultRole, boolean includeQualifiers,
      ElementName[] propertyList) throws CIMException {
    if (ref == null) {
      throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER, "reference is null");
    }
    CIMElementList list = new CIMElementList();
    List<CIMReference> seen = new ArrayList<CIMReference>();
    for (Map.Entry<CIMReference, CIMInstance> e : associationsOf(ref, associationClass, role)) {
      for (CIMProperty p : e.getValue().getProperties()) {
        if (!(p instanceof CIMPropertyReference) || (resultRole != null && !p.getName().equals(resultRole))) {
          continue;
        }
        CIMReference target = ((CIMPropertyReference) p).getReference();
        if (target.equals(ref) && (role == null || p.getName().equals(role))) {
          continue; // the end we came from
        }
        if (resultClass != null && !target.getClassName().equals(resultClass)) {
          continue;
        }
        CIMInstance t = mm_instances.get(target);
        if (t != null && !seen.contains(target)) {
          seen.add(target);
          list.add(new CIMObjectWithReference(target, view(t, includeQualifiers, propertyList)));
        }
      }
    }
    return list;
  }

  public synchronized CIMElementList references(CIMReference ref, ElementName associationClass, ElementName role,
      boolean includeQualifiers, ElementName[] propertyList) throws CIMException {
    if (ref == null) {
      throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER, "reference is null");
    }
    CIMElementList list = new CIMElementList();
    for (Map.Entry<CIMReference, CIMInstance> e : associationsOf(ref, associationClass, role)) {
      list.add(new CIMObjectWithReference(e.getKey(), view(e.getValue(), includeQualifiers, propertyList)));
    }
    return list;
  }

  // ---- writing ----

  private static String now() {
    return CIM_Util.toCIMDateTime(new Date());
  }

  /** Creates an instance; supplierType goes into the supplier type qualifier. */
  public synchronized CIMReference createInstance(CIMInstance instance, String supplierType) throws CIMException {
    CIMInstance i = instance.copy();
    i.clearQualifiers();
    if (!i.hasProperty(CREATION_CLASS_NAME) && !isAssociation(i)) {
      i.setBaseProperty(new CIMProperty(CREATION_CLASS_NAME, CIMType.STRING, i.getClassName().getName()));
    }
    CIMReference ref = referenceOf(i);
    if (mm_instances.containsKey(ref)) {
      throw new CIMException(CIMException.CIM_ERR_ALREADY_EXISTS, "instance " + ref + " already exists");
    }
    for (CIMProperty p : i.getProperties()) {
      if (p instanceof CIMPropertyReference && !mm_instances.containsKey(((CIMPropertyReference) p).getReference())) {
        throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER, "association " + i.getClassName()
            + " refers to the missing instance " + ((CIMPropertyReference) p).getReference());
      }
    }
    String t = now();
    i.setQualifierValue(Q_CREATION_TIME, t);
    i.setQualifierValue(Q_MODIFICATION_TIME, t);
    i.setQualifierValue(Q_SUPPLIER_TYPE, supplierType);
    mm_instances.put(ref, i);
    mm_changed = true;
    return ref;
  }

  private static boolean isAssociation(CIMInstance i) {
    for (CIMProperty p : i.getProperties()) {
      if (p instanceof CIMPropertyReference) {
        return true;
      }
    }
    return false;
  }

  /**
   * Replaces the non-key properties of the stored instance by those of instance: all of them
   * when propertyList is null, otherwise only the listed ones (a listed property missing from
   * instance is removed).
   */
  public synchronized void modifyInstance(CIMReference ref, CIMInstance instance, ElementName[] propertyList)
      throws CIMException {
    CIMInstance s = stored(ref);
    if (propertyList == null) {
      for (CIMProperty p : s.getProperties()) {
        if (!isKey(s, p.getName())) {
          s.removeProperty(p.getName());
        }
      }
      for (CIMProperty p : instance.getProperties()) {
        if (!isKey(s, p.getName())) {
          s.setBaseProperty(p);
        }
      }
    } else {
      for (ElementName n : propertyList) {
        if (isKey(s, n)) {
          continue;
        }
        if (instance.hasProperty(n)) {
          s.setBaseProperty(instance.getProperty(n));
        } else {
          s.removeProperty(n);
        }
      }
    }
    touched(s);
  }

  public synchronized void setProperty(CIMReference ref, ElementName name, String value) throws CIMException {
    CIMInstance s = stored(ref);
    if (isKey(s, name)) {
      throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER, "key property " + name + " can't be changed");
    }
    s.setBaseProperty(new CIMProperty(name, CIMType.STRING, value));
    touched(s);
  }

  /** Deletes the instance and the associations that refer to it. */
  public synchronized void deleteInstance(CIMReference ref) throws CIMException {
    stored(ref);
    mm_instances.remove(ref);
    for (Map.Entry<CIMReference, CIMInstance> e : associationsOf(ref, null, null)) {
      mm_instances.remove(e.getKey());
    }
    mm_changed = true;
  }

  private void touched(CIMInstance s) {
    s.setQualifierValue(Q_MODIFICATION_TIME, now());
    mm_changed = true;
  }

  // ---- data supplier pushes ----

  /**
   * Creates the instance, or updates the stored one: with overwrite, the given properties replace
   * the stored ones (others stay); without, only properties the stored instance lacks are added.
   * Either way the sync time qualifier is set.
   */
  synchronized CIMReference supply(CIMInstance instance, boolean overwrite, String supplierType) throws CIMException {
    CIMInstance i = instance.copy();
    if (!i.hasProperty(CREATION_CLASS_NAME) && !isAssociation(i)) {
      i.setBaseProperty(new CIMProperty(CREATION_CLASS_NAME, CIMType.STRING, i.getClassName().getName()));
    }
    CIMReference ref = referenceOf(i);
    CIMInstance s = mm_instances.get(ref);
    if (s == null) {
      createInstance(i, supplierType);
      s = mm_instances.get(ref);
    } else {
      boolean changed = false;
      for (CIMProperty p : i.getProperties()) {
        if (isKey(s, p.getName()) || (!overwrite && s.hasProperty(p.getName()))) {
          continue;
        }
        s.setBaseProperty(p);
        changed = true;
      }
      if (changed) {
        touched(s);
      }
    }
    s.setQualifierValue(Q_SYNC_TIME, now());
    mm_changed = true;
    return ref;
  }

  /** Creates the association assocClass between the two instances if it doesn't exist yet. */
  synchronized CIMReference associate(ElementName assocClass, ElementName role1, CIMReference ref1,
      ElementName role2, CIMReference ref2, String supplierType) throws CIMException {
    CIMInstance a = new CIMInstance(assocClass);
    a.setBaseProperty(new CIMPropertyReference(role1, ref1));
    a.setBaseProperty(new CIMPropertyReference(role2, ref2));
    CIMReference ref = referenceOf(a);
    if (!mm_instances.containsKey(ref)) {
      createInstance(a, supplierType);
    }
    mm_instances.get(ref).setQualifierValue(Q_SYNC_TIME, now());
    mm_changed = true;
    return ref;
  }

  /**
   * Deletes the associations of class assocClass from root (in role rootRole) to members of
   * memberClass (in role memberRole) that are not in keep; returns the members they pointed to.
   */
  synchronized List<CIMReference> dropOtherAssociations(ElementName assocClass, ElementName rootRole,
      CIMReference root, ElementName memberRole, ElementName memberClass, List<CIMReference> keep) {
    List<CIMReference> dropped = new ArrayList<CIMReference>();
    for (Map.Entry<CIMReference, CIMInstance> e : associationsOf(root, assocClass, rootRole)) {
      CIMProperty p = e.getValue().getProperty(memberRole);
      if (p instanceof CIMPropertyReference) {
        CIMReference member = ((CIMPropertyReference) p).getReference();
        if (member.getClassName().equals(memberClass) && !keep.contains(member)) {
          mm_instances.remove(e.getKey());
          dropped.add(member);
          mm_changed = true;
        }
      }
    }
    return dropped;
  }

  /** Deletes the instance if no association refers to it any more. */
  synchronized void deleteIfLone(CIMReference ref) {
    if (mm_instances.containsKey(ref) && associationsOf(ref, null, null).isEmpty()) {
      mm_instances.remove(ref);
      mm_changed = true;
    }
  }
}
