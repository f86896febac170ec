/*
 * A plain bus message: what selects the event kind, arg1 and arg2 carry small integers, and obj
 * and extra carry any object. The four-argument constructor leaves extra null.
 */
package app.core;

/*
* **************************************************
* 功能：事件消息类
* **************************************************
* */
public class EventMessage {
	public int arg1;
	public int arg2;
	public Object obj;
	public int what;
	public Object extra;
	public EventMessage(int what, int arg1, int arg2, Object obj, Object extra) {
		this.what = what;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.obj = obj;
		this.extra = extra;
	}
	public EventMessage(int what, int arg1, int arg2, Object obj) {
		this.what = what;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.obj = obj;
	}
}
