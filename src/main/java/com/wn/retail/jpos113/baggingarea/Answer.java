package com.wn.retail.jpos113.baggingarea;

/**
 * Suitcase for the received answer of Waage
 */

public final class Answer {
	/**
	 * A reply counts as a plain acknowledge only when it is exactly one byte equal to ACK or NAK;
	 * see isACKNAK().
	 */
	static final byte ACK = 0x06;
	static final byte NAK = 0x15;
	
	static final char ESC = 0x1b;
    static final char DLE = 0x10;
    static final char EOT = 0x04;
    static final char GS = 0x1d;	 	

    // Pointer auf empfangene Daten
    private byte answerBytes[];

    /**
     * Constructor
     * @param theAnswer Array von Bytes mit den empfangenen Daten
     * @param size Laenge des Answers
     */	
    public Answer(byte theAnswer[], int size) {
        
        // The bytes are copied, so later changes to the caller's array do not reach this answer. A
        // size larger than theAnswer.length makes System.arraycopy throw
        // IndexOutOfBoundsException.
        answerBytes = new byte[size];
        System.arraycopy(theAnswer, 0, answerBytes, 0, size);
    }
    
    /**
     * Constructor
     * @param theAnswer Array von Bytes mit den empfangenen Daten
     */ 
    
    public Answer(byte theAnswer[]) {
    	this(theAnswer, theAnswer.length);
    }
    
    /**
     * Funktion um festzustellen, ob das Answer ein einfaches Acknowledge ist
     * @return Answer ist ACK oder NAK
     */
    public boolean isACKNAK() {
    	// A longer answer that merely starts with ACK or NAK does not count.
    	if (answerLength() == 1 && (answerBytes[0] == ACK || answerBytes[0] == NAK)) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Funktion um aus dem Answer ein byte an gegebener Position zu holen
     * @param anIndex Leseposition im Answer-Array
     * @return das byte an gegebener Position
     * @exception IllegalArgumentException  falls der Uebergabeparameter außerhalb der Grenzen ist.
     */
    public byte answerByte(int anIndex) {
        if (anIndex >= answerBytes.length || anIndex < 0) {
        	throw new IllegalArgumentException("internal error: answerByte() invalid index " + anIndex + " was given"); 	
        }
        return answerBytes[anIndex];
    }
    
    /**
     * Funktion um aus Anzeil der gelesenen Bytes zu holen
     * @return Anzahl der Bytes
     */
    public int answerLength() {
    	return answerBytes.length;
    }
    
    /**
     * Funktion um Referenz auf Answer zu holen
     * @return Referenz auf Answer
     */
    public byte[] answerBytes() {
    	// This returns the internal array, so writes through it change this answer.
    	return answerBytes;
    }
}
