import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Popup menu drawn at fixed offsets from x,y over a background image; paint shows up to three rows
 * around the selection.
 */
public class MenuBoard{
	//Attribs
	boolean visible=false;
	String items[];
	String title;
	Image background;
	int x,y; //Posicion x,y de la esquina superior izquierda de la imagen
	int indent;
	int rectX,rectY;
	int prevIndex,selectedIndex,nextIndex;
	
	
	public MenuBoard(String items[]) {
		this.items=items;
		title="Bacteria war";
		x=23;
		y=37;
		indent=18;
		try {
			background=Image.createImage("/menuboard.png");
		} catch (IOException e) {
		}
	}
	void setVisible(boolean visible) {
		this.visible=visible;
	}
	boolean isVisible() {
		return visible;
	}
	public void setTitle(String title) {
		this.title=title;
	}
	public String getTitle(){
		return title;
	}
	//painta el menboard, con el id del elemento seleccionado, la cantidad de items y el orden de los items
	//o ser paintado.
	void paint(Graphics g,byte selected,byte items,byte orderItems[]) {
		// A count of zero or less draws nothing, even when visible.
		if(items<=0)
			return;
		if(visible ==true) {
			g.drawImage(background, x,y,Graphics.LEFT | Graphics.TOP);
			
			//title bar
			g.setColor(0x000000);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			g.drawString(title, x+24, y+34,Graphics.LEFT | Graphics.TOP);
			
			
			//item bar, select
			if(items>=3) {//si la cantidad de items es mayor o igual a 3, se pueden ver 3 elementos a la vez
				// selected is a position in orderItems, which maps it to an index into this.items.
				// Neighbours wrap: with 5 items and selected 0, prev is 4 and next is 1.
				prevIndex=selected-1;
				selectedIndex=selected;
				nextIndex=selected+1;
				if(prevIndex<0) {
					prevIndex=items-1;
				}
				if(nextIndex>=items) {
					nextIndex=0;
				}
				
				
				g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				//prev
				g.drawString(this.items[orderItems[prevIndex]], x+indent, y+62,Graphics.LEFT | Graphics.TOP);
				//next
				g.drawString(this.items[orderItems[nextIndex]], x+indent, y+91,Graphics.LEFT | Graphics.TOP);
				
				//selected con lineas
				g.setColor(3, 14, 248);
				// With x=23 and indent=18 the marker starts at 36, five pixels left of the text.
				rectX=x+indent-5;
				rectY=y+78-1+2;
				// Rows i and 7-i get width i, so widths run 0,1,2,3,3,2,1,0 and form a
				// right-pointing arrow.
				for(int i=0;i<4;i++) {
					g.drawLine(rectX, rectY+i, rectX+i, rectY+i);
					g.drawLine(rectX, rectY+7-i, rectX+i, rectY+7-i);
				}
				//selected, atras del rectangulo
				g.drawString(this.items[orderItems[selectedIndex]], x+indent, y+78-1,Graphics.LEFT | Graphics.TOP);
			
			} else {//solo se muestran 2 elementos, en donde el segundo es selected
				// Only selected==1 highlights the second row; any other value highlights the
				// first.
				prevIndex=0;
				selectedIndex=1;
				g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				if(selected==selectedIndex) {//si esta seleccionado el segundo, quiere decir que el primero esta arriba
					//prev
					g.drawString(this.items[orderItems[prevIndex]], x+indent, y+62,Graphics.LEFT | Graphics.TOP);
					//selected [segundo elemento]
					g.setColor(3, 14, 248);
					rectX=x+indent-5;
					rectY=y+78-1+2;
					for(int i=0;i<4;i++) {
						g.drawLine(rectX, rectY+i, rectX+i, rectY+i);
						g.drawLine(rectX, rectY+7-i, rectX+i, rectY+7-i);
					}//selected, atras del rectangulo
					g.drawString(this.items[orderItems[selectedIndex]], x+indent, y+78-1,Graphics.LEFT|Graphics.TOP);
				}
				else {//si estoy en el primer elemento, obviamente el segundo esta abajo
					//selected [primero]
					g.setColor(3, 14, 248);
					rectX=x+indent-5;
					rectY=y+62-1+2;
					for(int i=0;i<4;i++) {
						g.drawLine(rectX, rectY+i, rectX+i, rectY+i);
						g.drawLine(rectX, rectY+7-i, rectX+i, rectY+7-i);
					}//selected, atras del rectangulo
					g.drawString(this.items[orderItems[prevIndex]], x+indent, y+62,Graphics.LEFT | Graphics.TOP);
					//next
					g.setColor(0x000000);
					// Colour goes back to black so only the selected row stays blue.
					g.drawString(this.items[orderItems[selectedIndex]], x+indent, y+78-1,Graphics.LEFT | Graphics.TOP);
				}
				
			}
			
			//botones
			g.setColor(0x000000);
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
			g.drawString("Select", x+8, y+117,Graphics.LEFT | Graphics.TOP);
			g.drawString("Back", x+80+10, y+117,Graphics.LEFT | Graphics.TOP);
		}
		
	}
}
