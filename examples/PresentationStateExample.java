// Saves a presentation state with a graphic layer, a graphic object and a text object into the
// archive database (config/archive/hibernate.xml), then loads it back for its image. See README.
import imageserver.archive.eav.PresentationStateDaoGateway;
import imageviewer.model.dicom.ps.*;

import java.io.File;
import java.util.Arrays;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class PresentationStateExample {
	public static void main(String[] args) {
		SessionFactory sf = new Configuration().configure(new File("config/archive/hibernate.xml")).buildSessionFactory();
		String sopUID = args.length > 0 ? args[0] : "1.2.826.0.1.3680043.2.1143.7." + System.currentTimeMillis();

		DICOMPresentationState ps = new DICOMPresentationState();
		ps.setReferencedSOPInstanceUID(sopUID);
		ps.setPresentationLabel("EXAMPLE");
		ps.setWindowCenter(40);
		ps.setWindowLevel(400);
		ps.setDisplayedAreaTopLeftHandCorner(new short[] { 1, 1 });
		ps.setDisplayedAreaBottomRightHandCorner(new short[] { 512, 512 });
		GraphicLayer gl = new GraphicLayer();
		gl.setGraphicLayer("ANNOTATIONS");
		gl.setGraphicLayerRecommendedRGB(new short[] { 255, 255, 0 });
		ps.addGraphicLayer(gl);
		GraphicObject go = new GraphicObject();
		go.setGraphicLayer("ANNOTATIONS");
		go.setAnnotationUnits(GraphicObject.AnnotationUnitType.PIXEL);
		go.setType(GraphicObject.GraphicType.POLYLINE);
		go.setDimensions((short) 2);
		go.setNumberOfPoints((short) 2);
		go.setData(new float[] { 10, 10, 200, 120 });
		ps.addGraphicObject(go);
		TextObject to = new TextObject();
		to.setGraphicLayer("ANNOTATIONS");
		to.setAnnotationUnits("PIXEL");
		to.setTextValue("lesion");
		to.setThj("LEFT");
		to.setTlhc(new float[] { 200, 120 });
		to.setBrhc(new float[] { 260, 140 });
		ps.addTextObject(to);

		sf.getCurrentSession().beginTransaction();
		new PresentationStateDaoGateway(sf).savePresentationState(ps);
		sf.getCurrentSession().getTransaction().commit();

		sf.getCurrentSession().beginTransaction();
		for (DICOMPresentationState p : new PresentationStateDaoGateway(sf).findPresentationStates(sopUID)) {
			GraphicObject g = p.getGraphicObjects().get(0);
			TextObject t = p.getTextObjects().get(0);
			System.out.println(p.getPresentationLabel() + " window " + p.getWindowCenter() + "/" + p.getWindowLevel()
					+ " area " + Arrays.toString(p.getDisplayedAreaBottomRightHandCorner()) + ", " + p.getGraphicLayers().size()
					+ " layer(s), " + g.getType() + " " + Arrays.toString(g.getData()) + ", text '" + t.getTextValue() + "' at "
					+ Arrays.toString(t.getTlhc()) + "-" + Arrays.toString(t.getBrhc()));
		}
		sf.getCurrentSession().getTransaction().commit();
		sf.close();
	}
}
