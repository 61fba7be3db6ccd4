/*
 * Compares two objects of the same class property by property through their JavaBean getters and
 * records, under each lowercased dotted property path, whether the value was added, removed,
 * modified or kept. findDifferences seeds a queue with the root pair and drains it breadth-first.
 * On each pass, differ records one level of entries and queues unequal nested objects.
 * recursiveEquals and isReflectiveComparable decide whether such an object or list element counts
 * as changed. The queue and the result map are instance state shared by every method, so filter,
 * filterByKeyStartsWith, isDifferent and printDiffMap read the results of the latest
 * findDifferences call.
 */
package com.selretec.uvra.util;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.selretec.utils.logging.LoggingManager;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.logging.Log;

public class ContractDiffUtility<T> {

    private static Log log = LoggingManager.getStaticLogger(ContractDiffUtility.class);

    /**
     * Work queue of pairs still to be compared; each pair carries the path its properties are
     * prefixed with. It is replaced at the start of each findDifferences run.
     */
    private Queue<FieldPair<Object>> deque = Queues.newArrayDeque();
    /**
     * Results keyed by lowercased dotted path such as address.street, kept in the order properties
     * were visited; a later put under the same path replaces the earlier entry.
     */
    private Map<String, FieldPair> objectDiffMap = Maps.newLinkedHashMap();

    /**
     * Compares one level of properties of two non-null objects, reading both sides with getters
     * found on the original's class, and writes entries into objectDiffMap; path is the parent
     * prefix, empty for the root.
     */
    private void differ(Object original, Object current, String path) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, IntrospectionException {
        Preconditions.checkNotNull(original);
        Preconditions.checkNotNull(current);

        BeanInfo currentOptionsBeanInfo = Introspector.getBeanInfo(original.getClass());
        PropertyDescriptor propertyDescriptors[] = currentOptionsBeanInfo.getPropertyDescriptors();
        AdditionalIntrospection.findBooleanIsMethods(original.getClass(), propertyDescriptors);
        for (PropertyDescriptor prop : currentOptionsBeanInfo.getPropertyDescriptors()) {
            // Write-only properties and getClass are skipped, so the runtime type itself is never
            // compared.
            if (prop.getReadMethod() == null || "class".equals(prop.getName()))
                continue;
            String name = prop.getName();
            Method getter = prop.getReadMethod();

            if (getter != null) {
                Object originalVal = getter.invoke(original);
                Object currentVal = getter.invoke(current);

                // Example: path customer and property Address give customer.address; lowercasing
                // lets isDifferent and filterByKeyStartsWith match without regard to case.
                String newPath = name;
                if (!Strings.isNullOrEmpty(path)) {
                    newPath = path + "." + name;
                }
                newPath = newPath.toLowerCase();
                // Null checks come first so the type branches below only ever see two non-null
                // values.
                if (originalVal == null && currentVal != null) {
                    objectDiffMap.put(newPath, new FieldPair<Object>(originalVal, currentVal, newPath, ObjectStatus.ADDED));
                } else if (originalVal != null && currentVal == null) {
                    objectDiffMap.put(newPath, new FieldPair<Object>(originalVal, currentVal, newPath, ObjectStatus.REMOVED));
                } else if (originalVal == null && currentVal == null) {
                    objectDiffMap.put(newPath, new FieldPair<Object>(originalVal, currentVal, newPath, ObjectStatus.SAME));
                } else {
                    // The declared property type, not the runtime type of the values, picks the
                    // branch.
                    Class<?> type = prop.getPropertyType();
                    if (Classes.isSimpleType(type)) {
                        if (!Objects.equal(originalVal, currentVal)) {
                            objectDiffMap.put(newPath, new FieldPair<Object>(originalVal, currentVal, newPath, ObjectStatus.MODIFIED));
                        } else {
                            objectDiffMap.put(newPath, new FieldPair<Object>(originalVal, currentVal, newPath, ObjectStatus.SAME));
                        }
                    } else if (Classes.isCollectionType(type)) {
                        // Only List properties are compared; another collection type gets no
                        // entry, and lists of equal size with equal elements also get no entry,
                        // not even SAME.
                        if (List.class.isAssignableFrom(type)) {
                            List<?> lhsList = (List<?>) originalVal;
                            List<?> rhsList = (List<?>) currentVal;
                            // Elements are compared by index, so the same elements in another
                            // order count as modified; each differing element re-puts the same
                            // MODIFIED entry holding both whole lists.
                            if (lhsList.size() == rhsList.size()) {
                                for (int i = 0; i < lhsList.size(); i++) {
                                    Class<?> clazz = null;
                                    // The element class comes from whichever side is non-null;
                                    // when both elements are null the index is skipped.
                                    if (lhsList.get(i) != null) {
                                        clazz = lhsList.get(i).getClass();
                                    } else if (rhsList.get(i) != null) {
                                        clazz = rhsList.get(i).getClass();
                                    }
                                    if (clazz != null && isReflectiveComparable(clazz)) {
                                        if (!reflectionEquals(lhsList.get(i), rhsList.get(i))) {
                                            objectDiffMap.put(newPath, new FieldPair<Object>(originalVal, currentVal, newPath, ObjectStatus.MODIFIED));
                                        }
                                    } else if (clazz != null) {
                                        if (!recursiveEquals(path, lhsList.get(i), rhsList.get(i))) {
                                            objectDiffMap.put(newPath, new FieldPair<Object>(originalVal, currentVal, newPath, ObjectStatus.MODIFIED));
                                        }
                                    }
                                }
                            } else {
                                // A size change, e.g. 3 items against 4, marks the list modified
                                // without looking at any element.
                                objectDiffMap.put(newPath, new FieldPair<Object>(originalVal, currentVal, newPath, ObjectStatus.MODIFIED));
                            }
                        }
                    } else {
                        // Values whose equals already agrees are recorded SAME and not descended
                        // into.
                        if (!Objects.equal(originalVal, currentVal)) {
                            Class<?> clazz = null;
                            if (originalVal != null) {
                                clazz = originalVal.getClass();
                            } else if (currentVal != null) {
                                clazz = currentVal.getClass();
                            }
                            // A class whose getter graph reaches no collection is compared field
                            // by field; otherwise recursiveEquals walks its getters, adding an
                            // entry for the first differing nested path as it goes.
                            if (clazz != null && isReflectiveComparable(clazz)) {

                                if (!reflectionEquals(originalVal, currentVal)) {
                                    objectDiffMap.put(newPath, new FieldPair<Object>(originalVal, currentVal, newPath, ObjectStatus.MODIFIED));
                                }
                            } else {
                                if (!recursiveEquals(newPath, originalVal, currentVal)) {
                                    objectDiffMap.put(newPath, new FieldPair<Object>(originalVal, currentVal, newPath, ObjectStatus.MODIFIED));
                                }
                            }
                            // The queued pair carries newPath as its prefix, so entries from that
                            // later differ pass read like address.street next to the address entry
                            // itself.
                            if (!(Classes.isSimpleType(type)) || !(Classes.isCollectionType(type))) {

                                FieldPair<Object> f = new FieldPair<Object>(originalVal, currentVal, newPath);
                                // Queue the nested object so its own properties are compared too
                                deque.add(f);
                            }
                        } else {
                            objectDiffMap.put(newPath, new FieldPair<Object>(originalVal, currentVal, newPath, ObjectStatus.SAME));
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs a full comparison and returns the result map itself, not a copy; the next call swaps in
     * fresh queue and map fields, so a map returned earlier keeps its old results. original must
     * not be null, and both arguments must share exactly the same runtime class, so a subclass
     * counts as different.
     */
    public Map<String, FieldPair> findDifferences(T original, T current) {

        Preconditions.checkArgument(original.getClass().equals(current.getClass()), "The given classes are not of the same type");
        deque = Queues.newArrayDeque();
        objectDiffMap = Maps.newLinkedHashMap();
        // The root pair has an empty path, so top-level keys are bare property names.
        deque.add(new FieldPair<Object>(original, current));
        // Breadth-first: every property of one level is recorded before any nested object queued
        // from it is examined.
        while (!deque.isEmpty()) {
            FieldPair<Object> fieldPair = deque.poll();
            try {
                differ(fieldPair.getOriginal(), fieldPair.getCurrent(), fieldPair.getPath());
            } catch (Throwable t) {
                // Checked reflection and introspection exceptions are rethrown wrapped in a
                // RuntimeException, runtime exceptions pass through unchanged, and the map keeps
                // only entries made before the failure.
                throw Throwables.propagate(t);
            }
        }
        return objectDiffMap;
    }

    /**
     * Logs one info line per entry in insertion order, using FieldPair's toString for the value.
     */
    public void printDiffMap() {
        for (Map.Entry<String, FieldPair> entry : objectDiffMap.entrySet()) {
            log.info(entry.getKey() + " : " + entry.getValue());
        }
    }

    /**
     * The pattern is lowercased to match the lowercased keys, so Address and address both select
     * address and address.street; the match is a plain prefix, so addr also selects addressline.
     */
    public Map<String, FieldPair> filterByKeyStartsWith(final String startPattern) {
        final String lowerCaseStartPattern = startPattern.toLowerCase();
        Predicate<String> startPatternPredicate = new Predicate<String>() {

            @Override
            public boolean apply(String input) {
                return input.startsWith(lowerCaseStartPattern);
            }
        };
        return filter(startPatternPredicate);
    }

    /**
     * Guava's filterKeys returns a live view of the current map, not a copy; it keeps pointing at
     * that map after a later findDifferences call creates a new one.
     */
    public Map<String, FieldPair> filter(Predicate<String> filterPredicate) {
        return Maps.filterKeys(objectDiffMap, filterPredicate);
    }

    /**
     * True for ADDED, REMOVED or MODIFIED entries; false for SAME or for a path with no entry,
     * which includes equal lists and paths never visited. The key is lowercased before lookup, so
     * it must not be null.
     */
    public boolean isDifferent(String key) {
        if (objectDiffMap.containsKey(key.toLowerCase())) {
            FieldPair fieldPair = objectDiffMap.get(key.toLowerCase());
            if (!fieldPair.getObjectStatus().equals(ObjectStatus.SAME)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether EqualsBuilder field reflection is enough for a class by walking the declared
     * return types of its getters; any collection type reached makes the answer false.
     */
    public boolean isReflectiveComparable(Class<?> originalClass) throws IntrospectionException, IllegalArgumentException {
        BeanInfo currentOptionsBeanInfo = Introspector.getBeanInfo(originalClass);
        PropertyDescriptor propertyDescriptors[] = currentOptionsBeanInfo.getPropertyDescriptors();
        AdditionalIntrospection.findBooleanIsMethods(originalClass, propertyDescriptors);
        for (PropertyDescriptor prop : currentOptionsBeanInfo.getPropertyDescriptors()) {
            if (prop.getReadMethod() == null || "class".equals(prop.getName()))
                continue;
            Method getter = prop.getReadMethod();
            if (getter != null) {
                Class<?> clazz = getter.getReturnType();
                // A getter returning the class itself is skipped, so a type such as a node whose
                // next node has its own type does not recurse without end.
                if (clazz != null && !clazz.equals(originalClass)) {
                    if (Classes.isCollectionType(clazz)) {
                        return false;
                    } else if (!(Classes.isSimpleType(clazz))) {
                        return isReflectiveComparable(clazz);
                    }
                }
            }
        }
        // Reached when no getter returned a collection or a nested bean type, e.g. a class holding
        // only strings and numbers, or one with no getters.
        return true;
    }

    /**
     * Simple values, such as the strings of a list, compare with equals: the platform keeps the
     * fields of its own classes closed to reflection.
     */
    private static boolean reflectionEquals(Object lhs, Object rhs) {
        // Nulls fall through to EqualsBuilder, which treats two nulls as equal and a null against
        // a value as unequal.
        if (lhs != null && Classes.isSimpleType(lhs.getClass())) {
            return Objects.equal(lhs, rhs);
        }
        return EqualsBuilder.reflectionEquals(lhs, rhs);
    }

    /**
     * Returns true when every readable property of the two non-null objects matches, and false at
     * the first one that does not, leaving that property's entry in objectDiffMap; matching simple
     * values and lists add no entry, while both-null properties add SAME.
     */
    public boolean recursiveEquals(String path, Object originalVal, Object currentVal) throws IntrospectionException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Preconditions.checkNotNull(originalVal);
        Preconditions.checkNotNull(currentVal);
        BeanInfo currentOptionsBeanInfo = Introspector.getBeanInfo(originalVal.getClass());
        PropertyDescriptor propertyDescriptors[] = currentOptionsBeanInfo.getPropertyDescriptors();
        AdditionalIntrospection.findBooleanIsMethods(originalVal.getClass(), propertyDescriptors);
        for (PropertyDescriptor prop : currentOptionsBeanInfo.getPropertyDescriptors()) {
            if (prop.getReadMethod() == null || "class".equals(prop.getName()))
                continue;
            String name = prop.getName();
            String newPath = name;
            if (!Strings.isNullOrEmpty(path)) {
                newPath = path + "." + name;
            }
            newPath = newPath.toLowerCase();
            Method getter = prop.getReadMethod();

            Object lhs = getter.invoke(originalVal);
            Object rhs = getter.invoke(currentVal);
            // Each early return stops the scan, so later properties of these objects get no entry
            // from this call.
            if (lhs == null && rhs != null) {
                objectDiffMap.put(newPath, new FieldPair<Object>(originalVal, currentVal, newPath, ObjectStatus.ADDED));
                return false;
            } else if (lhs != null && rhs == null) {
                objectDiffMap.put(newPath, new FieldPair<Object>(originalVal, currentVal, newPath, ObjectStatus.REMOVED));
                return false;
            } else if (lhs == null && rhs == null) {
                objectDiffMap.put(newPath, new FieldPair<Object>(originalVal, currentVal, newPath, ObjectStatus.SAME));
            } else {
                Class<?> clazz = prop.getPropertyType();
                if (Classes.isSimpleType(clazz)) {
                    if (!Objects.equal(lhs, rhs)) {
                        objectDiffMap.put(newPath, new FieldPair<Object>(originalVal, currentVal, newPath, ObjectStatus.MODIFIED));
                        return false;
                    }
                } else if (Classes.isCollectionType(clazz)) {
                    if (List.class.isAssignableFrom(clazz)) {
                        List<?> lhsList = (List<?>) lhs;
                        List<?> rhsList = (List<?>) rhs;

                        // Example: lists of 2 and 3 items record MODIFIED under the list path and
                        // stop at once.
                        if (lhsList.size() != rhsList.size()) {
                            objectDiffMap.put(newPath, new FieldPair<Object>(lhs, rhs, newPath, ObjectStatus.MODIFIED));
                            return false;
                        }
                        // Each element pair uses field reflection when its class allows it and a
                        // nested recursiveEquals call otherwise; elements null on both sides are
                        // skipped.
                        for (int i = 0; i < lhsList.size(); i++) {
                            Class<?> tempclazz = null;
                            if (lhsList.get(i) != null) {
                                tempclazz = lhsList.get(i).getClass();
                            } else if (rhsList.get(i) != null) {
                                tempclazz = rhsList.get(i).getClass();
                            }
                            if (tempclazz != null && isReflectiveComparable(tempclazz)) {
                                if (!reflectionEquals(lhsList.get(i), rhsList.get(i))) {
                                    objectDiffMap.put(newPath, new FieldPair<Object>(lhs, rhs, newPath, ObjectStatus.MODIFIED));
                                    return false;
                                }
                            } else if (tempclazz != null) {
                                if (!recursiveEquals(path, lhsList.get(i), rhsList.get(i))) {
                                    objectDiffMap.put(newPath, new FieldPair<Object>(lhs, rhs, newPath, ObjectStatus.MODIFIED));
                                    return false;
                                }
                            }
                        }
                    }
                } else {
                    // Nested beans follow the same rule as list elements; the nested call gets
                    // newPath, so its entries sit under this property, e.g. address.zip is
                    // recorded before address itself is marked modified.
                    if (clazz != null && isReflectiveComparable(clazz)) {
                        if (!reflectionEquals(lhs, rhs)) {
                            objectDiffMap.put(newPath, new FieldPair<Object>(lhs, rhs, newPath, ObjectStatus.MODIFIED));
                            return false;
                        }
                    } else {
                        if (!recursiveEquals(newPath, lhs, rhs)) {
                            objectDiffMap.put(newPath, new FieldPair<Object>(lhs, rhs, newPath, ObjectStatus.MODIFIED));
                            return false;
                        }
                    }
                }
            }
        }

        // Every property matched, so the caller in differ records no MODIFIED entry for this pair.
        return true;
    }
}
