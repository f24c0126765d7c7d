/*
 * Pairs a finger position byte with one BMP image built by BioB.getImages; the setters replace
 * either value.
 */
package com.valreren;

public class fingerImg {
	private int pos;		//finger position
	private byte[] fimg;	//finger image
	
	public fingerImg (int pos,byte[] fImg) {
		this.pos=pos;
		this.fimg=fImg;
	}
	
	public int getPos() {
		return this.pos;
	}
	
	public byte[] getFimg() {
		return this.fimg;
	}

	public void setPos(int Pos) {
		this.pos=Pos;
	}
	
	public void setFimg(byte[] FImg) {
		this.fimg=FImg;
	}

}
