/*
 * Builds a horizontal toolbar whose buttons and lat/lon field each forward an action to the
 * MapComponent passed to the constructor. Controls appear in creation order, since
 * createActionButton adds each button as it is made, and the goto field is added between undo and
 * redo. Rotation and tilt handlers compute a new value from the map's current one and call the
 * setter only when that value changes.
 */
package com.velvorix.RDF_Viewer;

import com.velvorix.rdf_psf_lite.util.ImageLoader;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.JToolBar;

public class RDFViewerToolbar extends JToolBar 
{
	private static final long serialVersionUID = 1L;

	protected MapComponent mapComponent;
	private JTextField gotoField;
	private ImageIcon icon3D=null;
	private ImageIcon icon2D=null;
	
	public RDFViewerToolbar(MapComponent component) throws IOException 
	{
	      super("Tool Bar", HORIZONTAL);
	      this.mapComponent=component;
	      
	      // The pan buttons pass the vertical direction first and the horizontal second, as the
	      // labels pair them, and leave the step size to SCROLL_PERCENTAGE.
	      JButton b=createActionButton("pan left","Pan left (also left arrow key)");
	      b.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {mapComponent.scroll(0, -1, MapComponent.SCROLL_PERCENTAGE);}});
	      
	      b=createActionButton("pan right","Pan right (also right arrow key)");
	      b.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {mapComponent.scroll(0, 1, MapComponent.SCROLL_PERCENTAGE);}});
	      
	      b=createActionButton("pan up","Pan up (also up arrow key)");
	      b.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {mapComponent.scroll(1, 0, MapComponent.SCROLL_PERCENTAGE);}});
	      
	      b=createActionButton("pan down","Pan down (also down arrow key)");
	      b.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {mapComponent.scroll(-1, 0, MapComponent.SCROLL_PERCENTAGE);}});
	      
	      addSeparator();
	      
	      b=createActionButton("zoom in","Zoom in (also page up key or mouse wheel)");
	      b.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {mapComponent.zoomIn();}});
	      
	      b=createActionButton("view world",null);
	      b.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {mapComponent.setZoomToMapBoundaries();}});
	      
	      b=createActionButton("zoom out","Zoom out (also page down key or mouse wheel)");
	      b.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {mapComponent.zoomOut();}});
	       
	      addSeparator();

	      b=createActionButton("rotate left","Rotate left (also shift + mouse wheel)");
	      b.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) 
	      {
	    	  // Adds 2.5 degrees, rounds to a whole degree, then wraps into 0..360; 360 itself is
	    	  // kept, since only values above it wrap. Example: 359 gives round(361.5)=362, which
	    	  // wraps to 2.
	    	  double newRotation=Math.round(mapComponent.getRotationDegreeNorthClockwise()+2.5);
	    	  while(newRotation<0) newRotation+=360;
	    	  while(newRotation>360) newRotation-=360;
	    	  if(newRotation!=mapComponent.getRotationDegreeNorthClockwise()) 
	    		  mapComponent.setRotation(newRotation);
	      }});
	      
	      b=createActionButton("rotate north","Rotate North up (also zero key)");
	      b.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) 
	      {
	    	  if(mapComponent.getRotationDegreeNorthClockwise()!=0) mapComponent.setRotation(0);
	      }});
	      
	      b=createActionButton("rotate right","Rotate right (also shift + mouse wheel)");
	      b.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) 
	      {
	    	  // Math.round rounds halves upward, so from 1 degree the step gives round(-1.5)=-1,
	    	  // which wraps to 359.
	    	  double newRotation=Math.round(mapComponent.getRotationDegreeNorthClockwise()-2.5);
	    	  while(newRotation<0) newRotation+=360;
	    	  while(newRotation>360) newRotation-=360;
	    	  if(newRotation!=mapComponent.getRotationDegreeNorthClockwise()) 
	    		  mapComponent.setRotation(newRotation);
	      }});
	      
	      addSeparator();
	      
	      b=createActionButton("tilt more","Tilt more (also control + mouse wheel)");
	      b.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) 
	      {
	    	  // Tilt moves in one-degree steps clamped to 0..90, so a click at 90 leaves newTilt
	    	  // equal to the current tilt and setTiltDegree is not called.
	    	  double newTilt=mapComponent.getTiltDegree()+1;
	    	  if(newTilt<0) newTilt=0;
	    	  if(newTilt>90) newTilt=90;
	    	  if(newTilt!=mapComponent.getTiltDegree())
	    		  mapComponent.setTiltDegree(newTilt);
	      }});
	      
	      b=createActionButton("tilt zero","Reset tilt (also zero key)");
	      b.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) 
	      {
	    	  if(mapComponent.getTiltDegree()!=0) mapComponent.setTiltDegree(0);
	      }});
	      
	      b=createActionButton("tilt less","Tilt less (also control + mouse wheel)");
	      b.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) 
	      {
	    	  // Same clamp as tilt more; a click at 0 does nothing.
	    	  double newTilt=mapComponent.getTiltDegree()-1;
	    	  if(newTilt<0) newTilt=0;
	    	  if(newTilt>90) newTilt=90;
	    	  if(newTilt!=mapComponent.getTiltDegree())
	    		  mapComponent.setTiltDegree(newTilt);
	      }});
	      
	      addSeparator();

	      // The starting icon name follows the current mode, so icons/3D.png or icons/2D.png is
	      // loaded first; the handler swaps icons after each switch.
	      final JButton button3D=createActionButton(mapComponent.getDisplayMode3D()?"3D":"2D", "switch between 2D & 3D Map (also Keys 2 & 3)");
	      button3D.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) 
	      {
	    	  try
	    	  {
		    	  boolean currentMode=mapComponent.getDisplayMode3D();
		    	  mapComponent.setDisplayMode3D(!currentMode);
		    	  
		    	  // currentMode is the mode before the switch, so false means the map is now 3D
		    	  // and gets the 3D icon. Each icon is read once and cached; if setDisplayMode3D
		    	  // throws, the icon stays as it was.
		    	  if(!currentMode)
		    	  {
		    		  if(icon3D==null) icon3D=new ImageIcon(ImageLoader.readImage("icons/3D.png"));
		    		  button3D.setIcon(icon3D);
		    	  }
		    	  else
		    	  {
		    		  if(icon2D==null) icon2D=new ImageIcon(ImageLoader.readImage("icons/2D.png"));
		    		  button3D.setIcon(icon2D);
		    	  }
	    	  }
	    	  catch(Exception exc) {mapComponent.showMessageBox("Error switching map Mode: ", exc);}
	      }});   
	      
	      addSeparator();
	      
	      JButton undoButton=createActionButton("undo","undo the last map pan / zoom");
	      undoButton.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {mapComponent.undo();}});
	      
	      String defaultText="Goto lat/lon [degree]";
	      this.gotoField=new JTextField(defaultText);
	      // Enter hands the raw text to centerMap; any exception it throws is shown in a message
	      // box.
	      gotoField.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e)
	      {
	    	  try
	    	  {
	    		  mapComponent.centerMap(gotoField.getText());
	    	  }
	    	  catch(Exception exc) {mapComponent.showMessageBox("Error going to location: ", exc);}
	      }});
	      // The default text acts as a placeholder: cleared when the field gains focus and
	      // restored when focus leaves it empty.
	      gotoField.addFocusListener(new FocusAdapter() 
	      {
	    	    public void focusGained(FocusEvent evt) 
	    	    {
	    	    	if(gotoField.getText().equals(defaultText)) gotoField.setText("");
	    	    }

	    	    public void focusLost(FocusEvent evt) 
	    	    {
	    	    	if(gotoField.getText().equals("")) gotoField.setText(defaultText);
	    	    }
	      });
	      gotoField.setToolTipText(MapComponent.GOTO_LAT_LON_SYNTAX);
	      add(gotoField);
	      
	      addSeparator();
	      
	      JButton redoButton=createActionButton("redo","redo the last map pan / zoom");
	      redoButton.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {mapComponent.redo();}});
	   }
	   
	   /**
	    * Spaces in the name become hyphens to form the icon path, e.g. "rotate north" loads
	    * icons/rotate-north.png; a null tooltip falls back to the name. An unreadable icon throws
	    * IOException and aborts the toolbar's constructor.
	    */
	   private JButton createActionButton(String name,String strToolTipText) throws IOException
	   {
		 JButton button=new JButton("", new ImageIcon(ImageLoader.readImage("icons/" + name.replace(' ', '-') + ".png")));
		 button.setToolTipText(strToolTipText!=null?strToolTipText:name);
		 button.setMargin(new Insets(0,0,0,0));
		 add(button);
		 return button;
	   }
	   
	   public JTextField getGotoTextField() {return gotoField;}
}
