package app.group;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import app.deitem.RvDEItemGroup;

/** Groups: added under their father, system groups kept last, moved, common ancestor. */
class RvGroupStructureTest {

	private static RvGroupStructureNode add(RvGroupStructure gs, RvGroupStructureNode father, long id, String name, int systemId) {
		RvDEItemGroup g = new RvDEItemGroup(null);
		g.setIdForced_DUM(id);
		g.setName(name, false);
		g.setSystemGroupId_DUM(systemId);
		return gs.processAddGroup(g, father);
	}

	@Test
	void groupsAreAddedMovedAndFound() {
		RvGroupStructure gs = new RvGroupStructure(false, null);
		RvGroupStructureNode a = add(gs, gs.root(), 10, "A", 0);
		RvGroupStructureNode sys = add(gs, gs.root(), 11, "Subscriptions", 3);
		RvGroupStructureNode b = add(gs, gs.root(), 12, "B", 0);
		// a normal group goes before the system groups
		assertEquals(List.of(a, b, sys), gs.root().children());
		RvGroupStructureNode a1 = add(gs, a, 13, "A1", 0);
		RvGroupStructureNode a2 = add(gs, a, 14, "A2", 0);
		assertSame(a.getItemGroup(), a1.getItemGroup().getParent());
		assertSame(a2.getItemGroup(), gs.getItemGroupById(14));
		assertNull(gs.getItemGroupById(0));
		assertEquals(5, gs.nbGroups());

		assertSame(a, gs.getCommonAncestor(List.of(a1, a2)));
		assertSame(gs.root(), gs.getCommonAncestor(List.of(a1, b)));

		// a group cannot go into one of its own descendants, nor under the root (no group there)
		assertFalse(gs.moveGroupNode(a, a1, true));
		assertFalse(gs.moveGroupNode(b, gs.root(), true));
		assertTrue(gs.moveGroupNode(a1, b, true));
		assertSame(b, a1.parent());
		assertSame(b.getItemGroup(), a1.getItemGroup().getParent());
		assertEquals(List.of(a2), a.children());
		assertSame(gs.root(), gs.getCommonAncestor(List.of(a1, a2)));
	}

	@Test
	void groupIsNotMovedIntoItself() {
		RvGroupStructure gs = new RvGroupStructure(false, null);
		RvGroupStructureNode a = add(gs, gs.root(), 10, "A", 0);
		RvGroupStructureNode a1 = add(gs, a, 11, "A1", 0);

		assertFalse(gs.moveGroupNode(a, a, true));
		assertSame(gs.root(), a.parent());
		assertEquals(List.of(a1), a.children());
		assertEquals(2, gs.nbGroups());
	}
}
