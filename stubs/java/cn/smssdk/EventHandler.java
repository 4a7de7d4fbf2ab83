// Stand-in for SMSSDK 1 (cn.smssdk): the event callback the app subclasses
package cn.smssdk;

public class EventHandler {
	public void afterEvent(int event, int result, Object data) {
	}
}
