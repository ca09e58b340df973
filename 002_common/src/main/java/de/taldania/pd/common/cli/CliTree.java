/*
 * Keeps nodes in a forest where each node maps to its parent and each root maps to itself. An
 * insertion number is recorded for each node, so roots and children come back sorted by when they
 * were added. The tree is its own Comparator, comparing nodes by that number. Adding rejects nodes
 * that are already present, and removing only drops leaves. Lookups rely on equals and hashCode of
 * N.
 */
package de.taldania.pd.common.cli;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

class CliTree<N> implements Comparator<N> {

    /**
     * Maps each child to its parent. A root is stored as its own parent, which is how isRoot tells
     * roots apart.
     */
    private final Map<N, N> parent = new HashMap<>();
    private final Set<N> roots = new HashSet<>();
    private final Map<N, Integer> orderMap = new HashMap<>();
    /**
     * The counter starts at 1 and is never reset, so order numbers stay unique even after
     * removals.
     */
    private AtomicInteger orderCounter = new AtomicInteger(0);

    public Collection<N> getRoots() {
        ArrayList<N> sortres = new ArrayList<>(roots);
        Collections.sort(sortres, this);
        return sortres;
    }

    /**
     * Returns the live key view, so it reflects later adds and removals.
     */
    public Collection<N> getNodes() {
        return parent.keySet();
    }

    public void add(N root) {
        testTreeConditions(root, root);
        parent.put(root, root);
        roots.add(root);
        this.orderMap.put(root, orderCounter.incrementAndGet());
    }

    /**
     * The parent must already be in the tree, because the upward walk reads its entry. The child
     * is not added to roots.
     */
    public void add(N parent, N child) {
        testTreeConditions(parent, child);
        this.parent.put(child, parent);
        this.orderMap.put(child, orderCounter.incrementAndGet());
    }


    /**
     * For a new root (child equals parent, not yet present) nothing more is checked. Otherwise the
     * walk follows parent links from the given parent to its root and throws if the child appears
     * on that path.
     */
    private void testTreeConditions(N parent, N child) {
        if (this.parent.containsKey(child)) {
            throw new IllegalArgumentException("Node is already existent");
        }
        if(!this.parent.containsKey(parent) && child.equals(parent)) {
            return;
        }
        // walk up from the new parent to the root and reject the child on the way
        N current = parent;
        while (!this.isRoot(current)) {
            if (this.parent.get(current).equals(child)) {
                throw new IllegalArgumentException("Cycles are not allowed in Trees");
            }
            current = this.parent.get(current);
        }
    }

    public boolean isRoot(N node) {
        if (!this.parent.containsKey(node)) {
            return false;
        }
        return this.parent.get(node).equals(node);
    }

    public N getParent(N child) {
        return this.parent.get(child);
    }

    /**
     * Scans every entry, so each call takes time linear in the tree size. A root's self-entry is
     * skipped so that it is not listed as its own child.
     */
    public Collection<N> getChildren(N parent) {

        List<N> res = new ArrayList<>();
        for (Map.Entry<N, N> t : this.parent.entrySet()) {
            if (t.getValue().equals(parent)) {
                if (!t.getKey().equals(parent)) {
                    res.add(t.getKey());
                }
            }
        }
        Collections.sort(res, this);
        return res;
    }

    @Override
    public int compare(N o1, N o2) {
        // Both nodes need an order number. A node that has been removed would make the unboxing
        // throw.
        return Integer.compare(this.orderMap.get(o1),this.orderMap.get(o2));
    }

    /**
     * Only leaves are removed. A node that still has children stays in place and false is
     * returned.
     */
    public boolean remove(N t) {
        if(this.getChildren(t).isEmpty()) {
            this.parent.remove(t);
            this.orderMap.remove(t);
            this.roots.remove(t);
            return true;
        }
        return false;
    }


}
