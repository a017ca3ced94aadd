/*
 * Reports whether any resource name begins with "data"; an empty array gives false.
 */
package com.norroren;

public class GameResourcesHasher {	
	public static Boolean isRawDataIncludedInProject(String[] resources) {
		try {
			for (int i=0; i < resources.length; i++)
			{
				if (resources[i].startsWith("data"))
					return true;
			}
		} catch (Exception e) {
			// A null array, or a null entry reached before any match, ends here as false.
			return false;
		}
		return false;
	}
}
