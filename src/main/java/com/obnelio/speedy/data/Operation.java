/*
 * One logged action with its type, id, time and a result that defaults to ok.
 */
package com.obnelio.speedy.data;

import java.io.Serializable;

public class Operation implements Serializable {
	public int actiontype;
	public int actionid;
	public String result = "ok";
	public long exectime;
}
