package org.dm.webkit;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * The box that shows the page's icon, 16x16 with a little room around it.
 */
public class IconHolder extends JPanel {
	private Image image = null;

	public IconHolder() {
		Dimension size = new Dimension(20, 20);
		setSize(size);
		setPreferredSize(size);
		setMinimumSize(size);
		setMaximumSize(size);
	}

	public void setImage(Image image) {
		this.image = image;
		repaint();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image != null) {
			g.drawImage(image, 2, 2, 16, 16, this);
		}
	}
}
