/*
 * Tests a tree reached through a TreeAnchor: Part objects are inner nodes, strings are leaves, and
 * children go under a Part through the tree the anchor returns for it. The fixture puts engine and
 * body under car. Both share the leaf "bolt", and body also holds "door", so one leaf has two
 * parents and two paths to the root. The tests check queries, refusal of cycles, subtree
 * extraction and removal of one link.
 */
package cydarex.ejipt._util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/** A tree of nodes built from bean code, queried and cut down to a subtree. */
public class TreeTest {

    /**
     * Only name and toString are defined, so equality is by identity and failures print readable
     * names.
     */
    static final class Part implements Node {
        final String name;
        Part(String name) { this.name = name; }
        public String toString() { return name; }
    }

    /**
     * Instance fields, so every test gets a fresh tree.
     */
    final Part car = new Part("car"), engine = new Part("engine"), body = new Part("body");
    final TreeAnchor anchor = new TreeAnchor();
    final Tree root = anchor.createTree(car);

    {
        root.add(engine);
        root.add(body);
        // The same string goes under engine and body, giving "bolt" two parents.
        anchor.getTree(engine).add("bolt");
        anchor.getTree(body).add("bolt");
        anchor.getTree(body).add("door");
    }

    @Test
    public void queriesChildrenParentsAndPaths() {
        // false gives only direct children; true gives every descendant.
        assertEquals(new HashSet(Arrays.asList(engine, body)), root.getChildren(false));
        assertEquals(new HashSet(Arrays.asList(engine, body, "bolt", "door")), root.getChildren(true));
        assertEquals(new HashSet(Arrays.asList("bolt", "door")), root.getLeaves());
        assertTrue(root.isChild("door", true));
        assertFalse(root.isChild("door", false));

        // Likewise, true adds car above the direct parents engine and body.
        assertEquals(new HashSet(Arrays.asList(engine, body)), root.getParents("bolt", false));
        assertEquals(new HashSet(Arrays.asList(engine, body, car)), root.getParents("bolt", true));
        assertEquals(new HashSet(Arrays.asList(car)), root.getRoots("door"));
        assertTrue(root.isParent("door", car, true));
        assertFalse(root.isParent("door", engine, true));

        // Paths run from the item up to the parent: "bolt" gives [bolt, engine, car] and [bolt,
        // body, car].
        Collection paths = root.getPathsToParent("bolt", car);
        assertEquals(new HashSet(Arrays.asList(Arrays.asList("bolt", engine, car), Arrays.asList("bolt", body, car))),
                     new HashSet(paths));
        assertEquals(Arrays.asList(Arrays.asList(car, body, "door")), root.getPathsToChild("door"));
    }

    @Test
    public void refusesCyclesAndSelf() {
        try {
            // Body is already under car, so adding car under body would close the cycle car, body,
            // car.
            anchor.getTree(body).add(car);
            fail("a cycle was accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            root.add(car);
            fail("a node became its own child");
        } catch (IllegalArgumentException expected) {
        }
        // The refused adds left no link behind.
        assertFalse(root.isChild(car, true));
    }

    @Test
    public void extractsTheSubtreeOfTheGivenItems() {
        // Only the branch leading to "door" is kept: car, body, door. Engine and "bolt" drop out.
        Tree sub = root.extractTree(Arrays.asList("door"));

        assertEquals(new HashSet(Arrays.asList(car)), sub.getChildren(false));
        Tree car2 = sub.getTree(car);
        assertEquals(new HashSet(Arrays.asList(body)), car2.getChildren(false));
        assertEquals(new HashSet(Arrays.asList("door")), sub.getTree(body).getChildren(false));
        assertNull(sub.getTree(engine));
        // the source tree is left as it was
        assertEquals(new HashSet(Arrays.asList("bolt", "door")), anchor.getTree(body).getChildren(false));
    }

    @Test
    public void removingAChildUnlinksItOnlyFromThatParent() {
        // After this, "bolt" keeps only engine as parent and one path from car.
        anchor.getTree(body).remove("bolt");
        assertEquals(new HashSet(Arrays.asList(engine)), root.getParents("bolt", false));
        List paths = (List) root.getPathsToChild("bolt");
        assertEquals(1, paths.size());
    }
}
