/*
 * Flat record that RemoteWriter fills field by field and sends.
 */
package se.velrivio.core.log;

import se.velrivio.core.communication.EntityBase;

class LogEntity extends EntityBase {
	String Body;
	int CustomLevel;
	String Dump;
	String Header;
	String Id;
	int Level;
	String Source;
	String Time;
}
