package edu.columbia.cs.itx.dsadmin.event;

import javax.swing.event.EventListenerList;

/**
 * Abstract implementation of the DSAuthenticationModel interface.
 * In this implementation, the methods for adding and removing listeners
 * are provided along with event firing behavior.
 */
public class AbstractDSAuthenticationModel implements DSAuthenticationModel {

	///////////////////////////////////
	// instance variables
	///////////////////////////////////
	protected EventListenerList listenerList = new EventListenerList();

	///////////////////////////////////
	// public methods
	///////////////////////////////////
	public void addDSAuthenticationListener(DSAuthenticationListener l){
		// EventListenerList ignores a null listener.
		listenerList.add(DSAuthenticationListener.class, l);
	}
	
	/**
	 * Removing a listener that was never added does nothing.
	 */
	public void removeDSAuthenticationListener(DSAuthenticationListener l){
		listenerList.remove(DSAuthenticationListener.class, l);
	}
	
	/**
	 * Listeners run one after another on the calling thread. With no listeners registered, nothing
	 * is built or called.
	 */
	public void fireAuthenticated(Object source){
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		
		// Process the listeners last to first, notifying
		// those that are interested in this event ...
		// 해당 이벤트를 리스닝하는 것들을을 찾음
		DSAuthenticationEvent e = null;
		// The list holds flat pairs of class then listener, so step back by two from the last
		// pair. Listeners added last are notified first.
		for (int i = listeners.length-2; i>=0; i-=2) {
			if (listeners[i]==DSAuthenticationListener.class) {
				// The event is built only once a matching listener is found, and that one instance
				// is shared by every listener.
				if (e == null) {
					e = new DSAuthenticationEvent(source);
				}
				((DSAuthenticationListener)listeners[i+1]).dsAuthenticated(e);
			} //특정 이벤트를 리스닝하는 것들에게 해당 이벤트를 보냄
		}		
	}
	
}
