/*
 * Combines device event listeners into an immutable binary chain of Multicaster nodes, with NULL
 * as a no-op listener standing for "no listener". The static add, addOnce and remove helpers take
 * the current chain and return a new head, folding away null and NULL so a single listener is held
 * directly and only two or more build Multicaster nodes. Sending an event to the head walks the
 * tree depth first, left before right, so listeners fire in the order they were added; the
 * counting and listing helpers walk the same tree.
 */
package zeyt.mw;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface DeviceListener {
  public void event(java.lang.String eventName, java.lang.Object eventParam);
	
  /**
   * Shared no-op instance; every helper treats it the same as null.
   */
  public static DeviceListener NULL = new DeviceListener.Base ();
	
  public static class Base implements DeviceListener {
    public Base () {}      
    public void event(String eventName, Object eventParam) {}
  } 
	
  /**
   * Subclasses supply the target through getWrappedListener, which is called again on every event.
   */
  public static abstract class Wrapper implements DeviceListener {
    public abstract DeviceListener getWrappedListener ();
    public void event(String eventName, Object eventParam) {
      getWrappedListener ().event (eventName, eventParam);
    }      
  }
	
  public static class Multicaster implements DeviceListener {
    protected final DeviceListener first;
    protected final DeviceListener second;

    protected Multicaster (DeviceListener first, DeviceListener second) {
      this.first = first;
      this.second = second;
    }

    /**
     * A direct child that is the same instance is dropped by returning its sibling; otherwise both
     * branches are searched by == or equals and the node is rebuilt through addInternal, which
     * folds away any branch that became NULL. Returning this when nothing changed keeps the
     * existing chain.
     */
    protected DeviceListener remove (DeviceListener oldListener) {
      if (oldListener == first)
        return second;
      else if (oldListener == second)
        return first;
			
      DeviceListener newFirst = removeInternal (first, oldListener);
      DeviceListener newSecond = removeInternal (second, oldListener);
      if (newFirst == first && newSecond == second) {
        return this;
      }
      else {
        return addInternal (newFirst, newSecond);
      }
    }
      
    public void event(String eventName, Object eventParam) {
      first.event (eventName, eventParam);
      second.event (eventName, eventParam);
    }

    /**
     * Example: add(NULL, a) returns a, add(a, b) returns Multicaster(a, b), and adding c to that
     * gives Multicaster(Multicaster(a, b), c), which notifies a, b, then c.
     */
    public static DeviceListener add (DeviceListener first, DeviceListener second) {
      return addInternal (first, second);
    }
      
    /**
     * Returns first unchanged when second is already found in it, so repeated calls register the
     * listener once.
     */
    public static DeviceListener addOnce (DeviceListener first, DeviceListener second) {
      if ( !hasInternal (first, second )) {
        return addInternal (first, second);
      } else {
        return first;
      }
    }
	    
    public static DeviceListener remove (DeviceListener listener, DeviceListener oldListener) {
      return removeInternal (listener, oldListener);
    }
	    
    public boolean has (DeviceListener oldListener) {
      if (hasInternal (first, oldListener) || hasInternal (second, oldListener)) {
        return true;
      } else {
        return false;
      }
    }

    protected static DeviceListener addInternal (DeviceListener first, DeviceListener second) {
      if (first == null || first == NULL) {
        if (second == null || second == NULL)
          return NULL;
        else
          return second;
      }
      else if (second == null || second == NULL)
        return first;
      else
        return new Multicaster (first, second);
    }

    /**
     * A plain listener that is not the target comes back unchanged, while removing the only
     * listener returns NULL.
     */
    protected static DeviceListener removeInternal (DeviceListener listener, DeviceListener oldListener) {
      if (oldListener == null || oldListener == NULL) return listener; // nothing to remove
      if (listener == null || listener == NULL || listener == oldListener || listener.equals(oldListener))
        return NULL; // exact instance eliminate from multicast chain
      else if (listener instanceof Multicaster)
        return ((Multicaster) listener).remove (oldListener); // remove from a multicast chain
      else
        return listener; // not exact instance so leave in chain	       
    }
	    
    protected static boolean hasInternal (DeviceListener listener, DeviceListener oldListener) {
      if (oldListener == null || oldListener == NULL) return false; // not found
      if (listener == null || listener == NULL)
        return false; // not found
      else if (listener == oldListener || listener.equals (oldListener))
        return true; // found
      else if (listener instanceof Multicaster)
        return ((Multicaster) listener).has (oldListener); // look for it in the chain
      else
        return false; // not the same instance
    }
	
    /**
     * null and NULL count as zero, so an empty chain gives 0 and Multicaster(Multicaster(a, b), c)
     * gives 3.
     */
    public static int getListenerCount (DeviceListener listener) {
      if (listener instanceof Multicaster) {
        Multicaster multicaster = (Multicaster) listener;
        return getListenerCount (multicaster.first) + getListenerCount (multicaster.second);
      } else if (listener == null || listener == NULL) {
        return 0;
      } else {
        return 1;
      }
    }
	    
    public static void populateListenerArray (Collection list, DeviceListener listener) {
      populateListenerArray (list, listener, null);
    }
	    
    /**
     * Flattens the chain in notification order; when listenerType is given, only listeners whose
     * class is that type or a subtype are added.
     */
    public static void populateListenerArray (Collection list, DeviceListener listener, Class listenerType) {
      if (listener instanceof Multicaster) {
        Multicaster multicaster = (Multicaster) listener;
        populateListenerArray (list, multicaster.first, listenerType);
        populateListenerArray (list, multicaster.second, listenerType);
      } else if (listener != null && listener != NULL) {
        if (listenerType == null || listenerType.isAssignableFrom(listener.getClass())) list.add (listener);
      }
    }
	    
    public static List getListeners (DeviceListener listener) {
      List list = new ArrayList();
      populateListenerArray (list, listener, null);
      return list;
    }
	    
    public static List getListeners (DeviceListener listener, Class listenerType) {
      List list = new ArrayList();
      populateListenerArray (list, listener, listenerType);
      return list;
    }
  }
}
