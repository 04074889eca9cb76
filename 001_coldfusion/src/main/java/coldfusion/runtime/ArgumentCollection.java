package coldfusion.runtime;

import coldfusion.monitor.memory.MemoryTrackable;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.Key;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
* Container for function arguments.
* The Map is a Map of VariableName->"coldfusion.runtime.Variable" objects.
* The ordered list contains the variable names in the order in which they
* were added.
*/
public class ArgumentCollection extends CaseInsensitiveMap  implements MemoryTrackable
{
	/**
	* @param keys     An array of keys for the passed values.
	* @param values   An array of values.
	* <br/><br/>
	* Keys without a matching value get the value null; surplus values
	* are added positionally with numeric keys.
	*/
	public ArgumentCollection(Object[] keys, Object[] values)
	{
		// Surplus values beyond the keys array take positional keys starting after the last key
		// slot, so with 2 keys and 4 values, values 3 and 4 get keys 3 and 4. A null keys array
		// makes every value positional, and a null values array throws.
		int count = 0;
		if(keys != null) {
			count = keys.length;
			for(int i = 0; i < count; i++)
			{
				Object key = keys[i];
				if(key != null)
				{
					Object value = null;
					if(values.length > i)
					value = values[i];

					// Entries with a null key are skipped entirely, yet their slot still counts
					// toward the start of the positional keys.
					entryOrderValues.add( key.toString().toLowerCase() );
					Variable v = new Variable(key.toString());
					v.setContainer( this);
					v.set(value);
					super.put(key, v);
				}
			}
		}

		// values without a key are added positionally
		while(count < values.length)
		{
			if(count > size())
				put(String.valueOf(count+1), values[count++]);
			else
				add(count, values[count++]);
		}
	}


	/**
	* Handles creation of argument collection from arguments with ordered keys
	* or from Map
	* @param keys The keys whose values to pick from the map.
	* @param namedArgs A map of arguments with ordered keys or fromMap.
	*/
	public ArgumentCollection(Object[] keys, Map namedArgs)
	{
		// Ordered keys are inserted first so that numeric named arguments can later resolve to
		// those positions by index.
		if(keys != null) {
			int count = keys.length;
			for(int i = 0; i < count; i++)
			{
				Object key = keys[i];			
				Object value = namedArgs.get(key);
				put(key, value);
			
			}
		}

		Iterator i = namedArgs.entrySet().iterator();			
		while(i.hasNext())			
		{							
			Map.Entry entry = (Map.Entry)i.next();
			Object key = entry.getKey();
			Object value = entry.getValue();
			
			// argumentCollection is handled separately below
			if(key != null && key.toString().equalsIgnoreCase("argumentCollection")) {
				continue;
			}							
						
			// Numeric-looking names such as "2" become Integers, so that handleParametrizedArgs
			// can map them onto the second ordered parameter.
			key = normalizeKey(key);			
			handleParametrizedArgs(key, value);
		}	

		// Now see if these named arguments contain an argument collection,
		// so that its arguments can be handled in the same invoke.
		
		
		Object argsObj = namedArgs.get("argumentCollection");
		// Nested argumentCollection entries are applied last and never override an argument
		// already set with a non-null value.
		if(argsObj != null && argsObj instanceof Map) {
			Map args = (Map) argsObj;
			
			Iterator argIt = args.keySet().iterator();
			while(argIt.hasNext()) {
				Object key = argIt.next();
				Object value = args.get(key);
				key = normalizeKey(key);
				handleParametrizedArgs(key, value);
			}
		}
		

	}
	
	private Object normalizeKey(Object key) {		
		if(!(key instanceof String)) {
			return key;
		}
		
		String skey = (String) key;
		
		if(skey.length() != 0 ) {
			// Only strings starting with 1 to 9 are tried; "0", a leading sign or an empty string
			// stays a string key. Overflowing or mixed strings such as "1a" also stay strings.
			switch(skey.charAt(0)) {
				
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':	
				case '8':
				case '9':
					
					try {
						return  Integer.parseInt(skey);
					}catch(Throwable t) {
						// not an integer, keep the string key
					}					
			}
		}
		return key;
		
	}

	private void handleParametrizedArgs(Object key, Object value) {
		if(key instanceof Integer) {
			int keyIndex = ((Integer)key).intValue() - 1;			
			// A 1-based numeric key fills the ordered parameter at that position only if that
			// parameter is still null; otherwise it is stored under its numeric key when that key
			// is free.
			if(keyIndex < entryOrderValues.size()) {
				if(get(entryOrderValues.get(keyIndex)) == null) {
					key = entryOrderValues.get(keyIndex);
				}
			} 
		}
		
		if(get(key) == null) {
			put(key, value);
		}
	}

	/**
	* get a Variable's value given its ordinal position within the collection.
	* This depends on the ordered list of keys.
	* @param pos The 0-based position of the variable.
	*/
	public Object get(int pos)
	{
		if(pos < entryOrderValues.size()) {
			return get(getKey(pos));
		}
		return null;
	}

	/**
	* @param key   the key to look for.
	* @return      The value associated with the key or null;
	*/
	public Object get(Object key)
	{
		// Lookup is by name through Key, and a missing key or a non-Variable entry yields null, so
		// a null-valued argument looks absent to containsKey.
		return get( Key.getInstance(key.toString()));
	}


	/**
	* This public interface picks up the value stored within a
	* coldfusion.runtime.Variable given the key for that Variable.
	*
	* @param key   the key to look for.
	*/
	public Object get(Key key)
	{
		Object o = super.get(key);
		if(o instanceof Variable) {
			Variable v = (Variable) o;
			return v.value;
		}
		return null;
	}


	public Variable getVariable(int pos)
	{
		if(pos < entryOrderValues.size()) {
			Object o = super.get(getKey(pos));
			if(o instanceof Variable) {
				return (Variable) o;
			}
		}
		return null;
	}

	public Variable getVariable(String key)
	{
		Object o = super.get(key);
		if(o instanceof Variable) {
			return (Variable) o;
		}
		return null;
	}

	/**
	* Get a variable's key given the Variable's ordinal position in the list.
	*/
	protected Object getKey(int pos)
	{
		return ( entryOrderValues.get(pos));
	}


	/**
	* @param key   the variable name to test for.
	* @return      true if the Variable exists.
	*/
	public boolean containsKey(Object key)
	{
		Object o = get(key);
		return o != null;
	}

	private boolean containsKeyForVariable(Key key)
	{
		boolean contains = false;
		Object o = super.get(key);
		if(o instanceof Variable) {
			contains = true;
		} 
		
		return contains;
	}

	/**
	* Put a Variable into the collection using the current value.
	* @param key     The variable name to use.
	* @param value   The value to use.
	*/
	public Object put(Object key, Object value)
	{
		Key keyObj = Key.getInstance(key.toString());

		// Order is recorded only on the first insert of a name, so repeated puts keep the original
		// position.
		if(!containsKeyForVariable(keyObj))
			entryOrderValues.add( key.toString().toLowerCase());
		Object result = null;
		Object o = super.get(keyObj);
		if(o instanceof Variable) {
			Variable v = (Variable) o;
			result = v.value;
			v.set(value);
		} else {
			Variable v = new Variable(key.toString());
			v.setContainer(this);
			v.set(value);
			super.put(keyObj, v);
		}
		return result;
	}


	/**
	* This is the RTS entry point for getting a Variable from
	* within the collection given a numeric index.
	* @param pos   A 1-based index. This is converted internally
	*              to a 0 based index.
	* <br/><br/>
	* If pos is not numeric then it is looked up by name.
	*/
	Object arrayGetAt(Object pos)
	{
		// Numeric and numeric-string positions are 1-based and fractional ones are truncated by
		// Cast, for example "2.7" becomes position 1. Non-numeric strings are looked up by name.
		if(pos instanceof Number) {
			return get( Cast._int(pos)-1);
		} else if(pos instanceof String) {
			try {
				double v = CFDouble.parseDouble((String)pos);
				return get( Cast._int(v) - 1);
			} catch(NumberFormatException e) {
				return get(pos);
			}
		} else {
			return get(pos);
		}
	}

	/**
	* Add a variable to the collection in the ordered list and the Map
	* with a numeric key.
	*
	* @param index This is 0-based.
	* @param value The value to store.
	*/

	public void add(int index, Object value)
	{
		// Inserting in the middle stores a Variable under the new key, and when the displaced key
		// is numeric the later numeric keys are shifted up by one. The loop walks backwards so
		// that each shifted key never overwrites one not yet moved.
		Object newKey = String.valueOf(index+1);

		if(index == size())
			put(newKey, value);
		else {
			boolean doReindex = false;
			if(CfJspPage.internalIsNumeric(getKey(index)))
			doReindex = true;

			entryOrderValues.add(index, newKey);
			if(doReindex)
			{
				int newLastIndex = size() - 1;
				//as you walk backwards up the vector, increment numeric keys by 1
				for(int i = newLastIndex; i > index; i--)
				{
					Object key = entryOrderValues.get(i);
					if(CfJspPage.internalIsNumeric(key))
					{
						Object keyOneUp = String.valueOf(Cast._int(key) + 1);
						super.put(keyOneUp, super.remove(key));
						entryOrderValues.set(i, keyOneUp);
					}
				}
			}
			Variable v = new Variable(newKey.toString());
			v.setContainer(this);
			v.set(value);
			super.put(newKey, v);
		}
	}

	/**
	* Remove a variable from the argument collection
	*
	* @param index This is 0-based.
	*/
	public Object remove(int index)
	{
		// The bound check uses the order list size, which size() returns, so the index is 0-based
		// against the insertion order.
		if(index < 0 || index >= size())
			throw new InvalidArrayIndexException(index, entryOrderValues.size());

		return super.remove(entryOrderValues.remove(index));
	}

	/**
	* Remove a variable from the argument collection
	*
	* @param key of Variable to delete
	*/
	public Object remove(Object key)
	{
		// The order list stores lower-cased names, so removal has to lower-case to match.
		entryOrderValues.remove(key.toString().toLowerCase());
		return super.remove(key);
	}

	public Object remove(Key key)
	{
		entryOrderValues.remove(key.getKeyString().toLowerCase());
		return super.remove(key);
	}

	public int size()
	{
		return entryOrderValues.size();
	}


	public synchronized Map duplicate(IdentityHashMap refCache) throws IllegalAccessException {	
		if (refCache == null) {
			refCache = new IdentityHashMap();
		}
		// Keys are passed as strings, so numeric keys survive only as names in the copy, and the
		// copy follows map iteration order rather than argument order.
		Object[] keys = new Object[map.size()];
		Object[] duplicatedValues = new Object[map.size()];
		
		int i=0;
		for(Map.Entry<Key, Object> entry : map.entrySet()) {			
			keys[i] = entry.getKey().getKeyString();
			Object val = entry.getValue();
			if (val instanceof Variable) {
				val = ((Variable)val).value;
			}
			duplicatedValues[i] = ObjectDuplicator.duplicate(val, refCache);
			i++;
		}
		return (Map)(new ArgumentCollection(keys, duplicatedValues));
	}

	/** This implementation iterates the Variables in insertion order.
    */
	class ArgumentCollectionSet extends HashSet {
		List<Object> OrderedArgumentCollection;
		ArgumentCollectionSet(){
			OrderedArgumentCollection = new ArrayList<Object>();
			Object[] values = getValues();
			Object o = null;
			for(int i=0; i<values.length; ++i) {
			o = values[i];
			if(o instanceof Variable)
				this.add((Variable)o);
			}
			for(int i=0; i<entryOrderValues.size() ; ++i) {
				Object variableObj = getVariable((String)entryOrderValues.get(i));
				if(variableObj != null) {
					OrderedArgumentCollection.add((Variable)variableObj);
				}
			}
		}
		public Iterator iterator() {
			return OrderedArgumentCollection.iterator();
		}
	}
	public Set entrySet() {
		return new ArgumentCollectionSet();
	}

	private Object[] getValues() {
		return this.values().toArray();
	}

	public Enumeration elements()
	{
		return new ArgumentElementsEnumeration(entrySet().iterator());
	}

	static class ArgumentElementsEnumeration implements Enumeration
	{
		Iterator it;
		ArgumentElementsEnumeration(Iterator it)
		{
			this.it = it;
		}

		public boolean hasMoreElements()
		{
			return it.hasNext();
		}

		public Object nextElement()
		{
			Object o = it.next();
			if(o instanceof Variable) {
				return((Variable)o).value;
			} else {
				return null;
			}
		}
	}


	public Enumeration keys()
	{
		return new ArgumentKeysEnumeration(entrySet().iterator());
	}

	class ArgumentKeysEnumeration extends ArgumentElementsEnumeration
	{
		ArgumentKeysEnumeration(Iterator it)
		{
			super(it);
		}

		public Object nextElement()
		{
			Object o = it.next();
			if(o instanceof Variable) {
				return((Variable)o).getKey();
			} else {
				return null;
			}
		}
	}


	private List entryOrderValues = new ArrayList(4);

	/**
	* @see MemoryTrackable#getScopeType()
	*/
	public int getScopeType() {
		return 1;
	}

	/**
	*
	* @see MemoryTrackable#getMemoryTrackerProxy()
	*/

	public MemoryTrackerProxy getMemoryTrackerProxy() {
		return mtProxy;
	}

	/**
	* @see MemoryTrackable#setMemoryTrackerProxy(coldfusion.monitor.memory.MemoryTrackerProxy)
	*/
	public void setMemoryTrackerProxy(MemoryTrackerProxy mtp) {
		mtProxy = mtp;
	}

	public Iterator valuesIterator() {
		return values().iterator();
	}
}
