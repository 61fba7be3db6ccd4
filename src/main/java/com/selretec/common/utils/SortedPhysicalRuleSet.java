/*
 * Keeps PhysicalRule objects in a TreeMap keyed by path, so that getSortedRules returns them in
 * String order with one rule per path.
 */
package com.selretec.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.datacontract.schemas._2004._07.doubletake_core.PhysicalRule;

/**
 * Replication rules in the order the engine applies them: by path, so a directory's rule comes
 * before the rules of what lies below it. One rule a path; a rule put later for the same path
 * replaces the earlier one.
 */
public class SortedPhysicalRuleSet {
    private final TreeMap<String, PhysicalRule> rulesByPath = new TreeMap<String, PhysicalRule>();

    public void put(PhysicalRule rule) {
        // String order puts "/a" before "/a/b", and "/a/b" before "/ab", so a directory's path,
        // being a prefix, sorts ahead of its children.
        rulesByPath.put(rule.getPath(), rule);
    }

    public List<PhysicalRule> getSortedRules() {
        // Each call builds a new list; changing it leaves the set untouched.
        return new ArrayList<PhysicalRule>(rulesByPath.values());
    }
}
