// Plain stand-in for the clip tool's panel (outside code that can't be had): it only says that
// the clip tool is not part of this build.
package com.velvorix.clipper.gui;

import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ClipperPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	public ClipperPanel(Properties userSessionState)
	{
		add(new JLabel("The clip tool is not part of this build."));
	}

	public void shutdown()
	{
	}
}
