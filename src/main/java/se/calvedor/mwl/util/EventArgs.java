package se.calvedor.mwl.util;

import java.util.HashMap;

/**
 * Event arguments.
 * Built on HashMap<String ,String>()
 *
 */
public class EventArgs extends HashMap<String, String>  {
	/**
	 * HashMap is Serializable, so a fixed version id is declared.
	 */
	private static final long serialVersionUID = 1L;

}
