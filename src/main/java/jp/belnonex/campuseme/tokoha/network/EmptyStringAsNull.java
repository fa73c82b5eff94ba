/*
 * Gson deserializer that returns null when the JSON element is a string primitive holding the
 * empty string, and otherwise hands the element back to the context to deserialize as the
 * requested type.
 */
package jp.belnonex.campuseme.tokoha.network;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

public final class EmptyStringAsNull<T> implements JsonDeserializer<T> {
	
	/**
	 * コンストラクタ
	 */
	private EmptyStringAsNull() {
		
	}
	
	@Override
	public T deserialize(final JsonElement element, final Type type, 
			final JsonDeserializationContext context) throws JsonParseException {
	    
		if (element.isJsonPrimitive()) {
	        final JsonPrimitive asJsonPrimitive = element.getAsJsonPrimitive();
	        // Only string primitives are tested, so numbers, booleans, objects and a string of
	        // spaces all pass through to normal deserialization.
	        if (asJsonPrimitive.isString() && asJsonPrimitive.getAsString().isEmpty()) {
	            return null;
	        }
	    }
		
	    return context.deserialize(element, type);
	}
}
