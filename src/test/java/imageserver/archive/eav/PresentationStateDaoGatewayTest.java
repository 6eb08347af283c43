/*
 * Round-trips a fully populated presentation state through PresentationStateDaoGateway in the
 * archive database and compares it getter by getter. A second test checks that several EAV DAOs
 * find saved rows by their ID as text. Each test instance builds its own SessionFactory and a UID
 * from nanoTime. cleanUp deletes every row tied to that UID, children before parents, then closes
 * the factory.
 */
package imageserver.archive.eav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import imageviewer.model.dicom.ps.DICOMPresentationState;
import imageviewer.model.dicom.ps.GraphicLayer;
import imageviewer.model.dicom.ps.GraphicObject;
import imageviewer.model.dicom.ps.TextObject;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.Test;

/** Saves presentation states into the archive database and loads them back for their image. */
public class PresentationStateDaoGatewayTest {

	/**
	 * JUnit creates one instance per test method, so each test gets a fresh factory, which cleanUp
	 * closes.
	 */
	private final SessionFactory sf = new Configuration().configure(new File("config/archive/hibernate.xml")).buildSessionFactory();
	/**
	 * The referenced image UID. The lookup and every cleanup delete find their rows through it.
	 */
	private final String uid = "1.2.826.0.1.3680043.2.1143.7." + System.nanoTime();

	@After
	public void cleanUp() {
		// c selects this UID's collection, and m selects that collection's attribute metadata
		// rows. Both nest into the deletes below.
		String c = "select ID from COLLECTION where INSTANCE_UID = :uid";
		String m = "select ID from META_OF_ATTRIBUTES where COLLECTION_ID in (" + c + ")";
		sf.getCurrentSession().beginTransaction();
		// Each delete reaches its rows through rows deleted after it, from elements and members,
		// to arrays and sets and the other value tables, to metadata, to the collection. Reversing
		// the order would leave rows the subqueries can no longer reach.
		List<String> del = new ArrayList<String>(Arrays.asList(
				"delete from EAV_ARRAY_ELEMENT where ARRAY_ID in (select ID from EAV_ARRAY where ATTRIBUTE_ID in (" + m + "))",
				"delete from EAV_SET_MEMBER where SET_ID in (select ID from EAV_SET where ATTRIBUTE_ID in (" + m + "))"));
		for (String t : new String[] { "EAV_STRING_SHORT", "EAV_SHORT", "EAV_FLOAT", "EAV_DOUBLE", "EAV_ARRAY", "EAV_SET" })
			del.add("delete from " + t + " where ATTRIBUTE_ID in (" + m + ")");
		del.add("delete from META_OF_ATTRIBUTES where COLLECTION_ID in (" + c + ")");
		del.add("delete from COLLECTION where INSTANCE_UID = :uid");
		for (String d : del)
			sf.getCurrentSession().createSQLQuery(d).setParameter("uid", uid).executeUpdate();
		sf.getCurrentSession().getTransaction().commit();
		sf.close();
	}

	@Test
	public void savedStateLoadsBackEqualForItsImage() throws Exception {
		DICOMPresentationState ps = new DICOMPresentationState();
		// every String field holds its own name, so a value loaded into the wrong field shows
		for (Method s : DICOMPresentationState.class.getMethods())
			if (s.getName().startsWith("set") && s.getParameterTypes()[0] == String.class)
				s.invoke(ps, s.getName().substring(3));
		// Overrides the name the loop wrote, because this UID is the key for
		// findPresentationStates and for cleanUp.
		ps.setReferencedSOPInstanceUID(uid);
		ps.setPresentationPixelSpacing(new String[] { "0.5", "0.25" });
		ps.setPresentationPixelAspectRatio(new String[] { "1", "2" });
		ps.setDisplayedAreaTopLeftHandCorner(new short[] { 1, 1 });
		ps.setDisplayedAreaBottomRightHandCorner(new short[] { 512, 256 });
		ps.setImageRotation((short) 90);
		ps.setSeriesNumber((short) 3);
		ps.setRescaleIntercept(-1024);
		ps.setRescaleSlope(1.5);
		ps.setWindowCenter(40);
		ps.setWindowLevel(400);
		// Two of each nested object, differing by i, so an entry swapped between layers shows in
		// the comparison. Enum values at i and i + 1 give each object a different unit and graphic
		// type.
		for (int i = 0; i < 2; i++) {
			GraphicLayer gl = new GraphicLayer();
			gl.setGraphicLayer("LAYER" + i);
			gl.setGraphicLayerDescription("layer " + i);
			gl.setGraphicLayerOrder((short) i);
			gl.setGraphicLayerRecommendedGS((short) (100 + i));
			gl.setGraphicLayerRecommendedRGB(new short[] { 255, (short) i, 7 });
			ps.addGraphicLayer(gl);
			GraphicObject go = new GraphicObject();
			go.setAnnotationUnits(GraphicObject.AnnotationUnitType.values()[i]);
			go.setGraphicLayer("LAYER" + i);
			go.setType(GraphicObject.GraphicType.values()[i + 1]);
			go.setDimensions((short) 2);
			go.setNumberOfPoints((short) 3);
			// Six floats: three points of two dimensions each.
			go.setData(new float[] { 9, 1.5f, 3, 4 + i, 0, 8 });
			ps.addGraphicObject(go);
			TextObject to = new TextObject();
			to.setAnnotationUnits("PIXEL");
			to.setGraphicLayer("LAYER" + i);
			to.setTextValue("text " + i);
			to.setThj("LEFT");
			to.setTlhc(new float[] { 10 + i, 20 });
			to.setBrhc(new float[] { 110, 90 + i });
			ps.addTextObject(to);
		}

		// Save and find commit separately, so the find runs in a transaction of its own after the
		// save is committed.
		sf.getCurrentSession().beginTransaction();
		new PresentationStateDaoGateway(sf).savePresentationState(ps);
		sf.getCurrentSession().getTransaction().commit();

		sf.getCurrentSession().beginTransaction();
		List<DICOMPresentationState> found = new PresentationStateDaoGateway(sf).findPresentationStates(uid);
		sf.getCurrentSession().getTransaction().commit();

		assertEquals(1, found.size());
		// describe renders every getter as text, so a lost or swapped field fails with a readable
		// difference.
		assertEquals(describe(ps), describe(found.get(0)));
	}

	@Test
	public void findsRowsByTheirIdText() {
		sf.getCurrentSession().beginTransaction();
		// Rolled back in finally, so these rows never persist.
		try {
			Collection c = new Collection();
			c.setInstanceUID(uid);
			new CollectionHibernateDao(sf).saveCollection(c);
			EavArrayElement e = new EavArrayElementHibernateDao(sf).saveEavArrayElement(new EavArrayElement());
			EavBoolean b = new EavBooleanHibernateDao(sf).saveEavBoolean(new EavBoolean());
			EavMap m = new EavMapHibernateDao(sf).saveEavMap(new EavMap());
			EavMapEntry me = new EavMapEntryHibernateDao(sf).saveEavMapEntry(new EavMapEntry());
			MetaOfAttributes ma = new MetaOfAttributesHibernateDao(sf).saveMetaOfAttributes(new MetaOfAttributes());
			// Within one session, the lookup by the ID's string form must return the very object
			// that was saved.
			assertSame(c, new CollectionHibernateDao(sf).findCollection(c.getId().toString()));
			assertSame(e, new EavArrayElementHibernateDao(sf).findEavArrayElement(e.getId().toString()));
			assertSame(b, new EavBooleanHibernateDao(sf).findEavBoolean(b.getId().toString()));
			assertSame(m, new EavMapHibernateDao(sf).findEavMap(m.getId().toString()));
			assertSame(me, new EavMapEntryHibernateDao(sf).findEavMapEntry(me.getId().toString()));
			assertSame(ma, new MetaOfAttributesHibernateDao(sf).findMetaOfAttributes(ma.getId().toString()));
		} finally {
			sf.getCurrentSession().getTransaction().rollback();
		}
	}

	/** Every getter's value; lists and sets of nested objects sorted, since sets keep no order. */
	private static String describe(Object o) throws Exception {
		// A TreeMap orders entries by getter name, so two objects describe in the same order
		// whatever order getMethods returns.
		TreeMap<String, Object> values = new TreeMap<String, Object>();
		for (Method g : o.getClass().getMethods()) {
			// Skips getters that take arguments, and getClass, which Object declares.
			if (!g.getName().startsWith("get") || g.getParameterTypes().length > 0 || g.getDeclaringClass() == Object.class)
				continue;
			Object v = g.invoke(o);
			// Iterables are described element by element and sorted, so a set loaded in another
			// order still compares equal.
			if (v instanceof Iterable) {
				List<String> items = new ArrayList<String>();
				for (Object i : (Iterable<?>) v)
					items.add(describe(i));
				Collections.sort(items);
				v = items;
			}
			// Wrapping in an array before deepToString prints arrays such as short[] and float[]
			// by content rather than identity.
			values.put(g.getName(), Arrays.deepToString(new Object[] { v }));
		}
		return values.toString();
	}
}
