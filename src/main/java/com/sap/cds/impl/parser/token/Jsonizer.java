/*
 * Builds and writes JSON for query objects through one shared Jackson mapper. An instance wraps a
 * mutable ObjectNode that callers fill with put, object and array before rendering it with toJson,
 * which goes through the static json method. The mapper carries custom serializers: JSONizable
 * values are embedded through their own toJson, date and time types become ISO strings, streams
 * and readers become a placeholder text, and CdsData maps are written field by field. A per-thread
 * identity set, opened by json or write and read by the CdsData serializer, stops cyclic data from
 * recursing without end.
 */
package com.sap.cds.impl.parser.token;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.util.RawValue;
import com.google.common.collect.Sets;
import com.sap.cds.CdsData;
import com.sap.cds.JSONizable;
import com.sap.cds.impl.Lazy;
import com.sap.cds.ql.cqn.CqnSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Set;

public class Jsonizer implements JSONizable {

	/**
	 * Holds the CdsData objects on the current serialization path of this thread; it is null
	 * outside json and write.
	 */
	private static final ThreadLocal<Set<CdsData>> visited = new ThreadLocal<>();

	private static Jsonizer EMPTY = new Jsonizer(JsonNodeFactory.instance.objectNode());

	/**
	 * Field visibility ANY lets plain objects be serialized from their fields, private ones
	 * included, without getters.
	 */
	private static ObjectMapper mapper = new ObjectMapper()
			.setSerializationInclusion(JsonInclude.Include.ALWAYS).registerModule(
					new SimpleModule().addSerializer(new JSONizableSerializer()).addSerializer(new InstantSerializer())
							.addSerializer(new LocalDateSerializer()).addSerializer(new ZonedDateTimeSerializer())
							.addSerializer(new LocalTimeSerializer()).addSerializer(new CdsDataSerializer())
							.addSerializer(new InputStreamSerializer()).addSerializer(new ReaderSerializer())
					)
			.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

	private final ObjectNode object;

	private Jsonizer(ObjectNode o) {
		object = o;
	}

	/**
	 * Parses the value's JSON into a tree so that more fields can be added; a syntax error becomes
	 * a CqnSyntaxException, and JSON that is not an object fails the cast in readObject.
	 */
	public static Jsonizer object(JSONizable j) {
		return new Jsonizer(readObject(j.toJson()));
	}

	public static Jsonizer object(String key, Object value) {
		return new Jsonizer(mapper.createObjectNode().putPOJO(key, value));
	}

	/**
	 * Embeds the value's JSON text unchanged and without parsing it, so its syntax is not checked
	 * here.
	 */
	public static Jsonizer object(String key, JSONizable value) {
		return new Jsonizer(mapper.createObjectNode().putRawValue(key, new RawValue(value.toJson())));
	}

	public static Jsonizer empty() {
		return EMPTY;
	}

	public static String json(Object o) {
		// The outermost call on this thread starts the identity set for the CdsData cycle check and
		// removes it in finally; nested calls (from a JSONizable inside CdsData) keep it.
		boolean outermost = visited.get() == null;
		try {
			if (outermost) {
				visited.set(Sets.newIdentityHashSet());
			}
			return mapper.writeValueAsString(o);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("Failed to serialize " + o + " to json: ", e);
		} finally {
			if (outermost) {
				visited.remove();
			}
		}
	}

	/**
	 * Unlike json, this always installs a fresh identity set and clears it afterwards.
	 */
	public static void write(Writer writer, Object o) throws IOException {
		try {
			visited.set(Sets.newIdentityHashSet());
			mapper.writeValue(writer, o);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("Failed to serialize " + o + " to json: ", e);
		} finally {
			visited.remove();
		}
	}

	private static ObjectNode readObject(String json) {
		try {
			return (ObjectNode) mapper.readTree(json);
		} catch (IOException e) {
			throw new CqnSyntaxException("Failed to parse '" + json + "': ", e);
		}
	}

	/**
	 * The value is kept as a POJO and is serialized only when toJson runs, so the custom
	 * serializers above apply to it at that point.
	 */
	public Jsonizer put(String fieldName, Object value) {
		object.putPOJO(fieldName, value);
		return this;
	}

	/**
	 * Returns the new child node itself, so the caller fills it in place and its content appears
	 * in this object's output.
	 */
	public ObjectNode object(String fieldName) {
		return object.putObject(fieldName);
	}

	public ArrayNode array(String fieldName) {
		return object.putArray(fieldName);
	}

	@Override
	public String toJson() {
		return Jsonizer.json(object);
	}

	private static class JSONizableSerializer extends StdSerializer<JSONizable> {

		private static final long serialVersionUID = 1L;

		public JSONizableSerializer() {
			this(null);
		}

		public JSONizableSerializer(Class<JSONizable> t) {
			super(t);
		}

		@Override
		public Class<JSONizable> handledType() {
			return JSONizable.class;
		}

		@Override
		public void serialize(JSONizable jsonizable, JsonGenerator gen, SerializerProvider provider)
				throws IOException {
			// A null from toJson is written as JSON null instead of being passed to writeRawValue.
			String json = jsonizable.toJson();
			if (json != null)
				gen.writeRawValue(json);
			else
				gen.writeNull();
		}
	}

	static private class ReaderSerializer extends StdSerializer<Reader> {

		private static final long serialVersionUID = 1L;

		protected ReaderSerializer() {
			this(Reader.class);
		}

		protected ReaderSerializer(Class<Reader> t) {
			super(t);
		}

		@Override
		public Class<Reader> handledType() {
			return Reader.class;
		}

		@Override
		public void serialize(Reader reader, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
				throws IOException {
			// The stream content is never read; only a fixed placeholder string is written, and
			// the stream is left unconsumed.
			jsonGenerator.writeString("<DataStream>");
		}
	}

	static private class InputStreamSerializer extends StdSerializer<InputStream> {

		private static final long serialVersionUID = 1L;

		protected InputStreamSerializer() {
			this(InputStream.class);
		}

		protected InputStreamSerializer(Class<InputStream> t) {
			super(t);
		}

		@Override
		public Class<InputStream> handledType() {
			return InputStream.class;
		}

		@Override
		public void serialize(InputStream inputStream, JsonGenerator jsonGenerator,
				SerializerProvider serializerProvider) throws IOException {
			jsonGenerator.writeString("<DataStream>");
		}
	}

	static private class InstantSerializer extends StdSerializer<Instant> {
		private static final long serialVersionUID = 1L;
		public InstantSerializer() {
			this(null);
		}
		public InstantSerializer(Class<Instant> t) {
			super(t);
		}
		@Override
		public Class<Instant> handledType() {
			return Instant.class;
		}
		@Override
		public void serialize(Instant instant, JsonGenerator gen, SerializerProvider provider)
				throws IOException {
			// ISO_INSTANT writes the time in UTC with a Z suffix and only as many fractional
			// digits as the value needs.
			gen.writeString(DateTimeFormatter.ISO_INSTANT.format(instant));
		}
	}

	static private class LocalDateSerializer extends StdSerializer<LocalDate> {
		private static final long serialVersionUID = 1L;
		public LocalDateSerializer() {
			this(null);
		}
		public LocalDateSerializer(Class<LocalDate> t) {
			super(t);
		}
		@Override
		public Class<LocalDate> handledType() {
			return LocalDate.class;
		}
		@Override
		public void serialize(LocalDate localDate, JsonGenerator gen, SerializerProvider provider)
				throws IOException {
			gen.writeString(DateTimeFormatter.ISO_DATE.format(localDate));
		}
	}

	static private class LocalTimeSerializer extends StdSerializer<LocalTime> {
		private static final long serialVersionUID = 1L;

		public LocalTimeSerializer() {
			this(null);
		}

		public LocalTimeSerializer(Class<LocalTime> t) {
			super(t);
		}

		@Override
		public Class<LocalTime> handledType() {
			return LocalTime.class;
		}

		@Override
		public void serialize(LocalTime localTime, JsonGenerator gen, SerializerProvider provider) throws IOException {
			gen.writeString(DateTimeFormatter.ISO_TIME.format(localTime));
		}
	}

	static private class ZonedDateTimeSerializer extends StdSerializer<ZonedDateTime> {
		private static final long serialVersionUID = 1L;

		public ZonedDateTimeSerializer() {
			this(null);
		}

		public ZonedDateTimeSerializer(Class<ZonedDateTime> t) {
			super(t);
		}

		@Override
		public Class<ZonedDateTime> handledType() {
			return ZonedDateTime.class;
		}

		@Override
		public void serialize(ZonedDateTime zonedDateTime, JsonGenerator gen, SerializerProvider provider)
				throws IOException {
			// Formats the value as an instant, so it is written in UTC with a Z suffix and the
			// original zone is not kept.
			gen.writeString(DateTimeFormatter.ISO_INSTANT.format(zonedDateTime));
		}
	}

	static private class CdsDataSerializer extends StdSerializer<CdsData> {
		private static final long serialVersionUID = 1L;

		public CdsDataSerializer() {
			this(null);
		}

		public CdsDataSerializer(Class<CdsData> t) {
			super(t);
		}

		@Override
		public Class<CdsData> handledType() {
			return CdsData.class;
		}

		@Override
		public void serialize(CdsData data, JsonGenerator gen, SerializerProvider provider)
				throws IOException {
			// Relies on json or write having set the identity set for this thread.
			Set<CdsData> v = visited.get();
			try {
				// Adding before the entries and removing in finally marks only the ancestors on
				// the current path. A back reference to an enclosing object is skipped, but an
				// object shared by two sibling fields is still written twice.
				v.add(data);
				gen.writeStartObject();
				for (Map.Entry<String, Object> entry : data.entrySet()) {
					final Object value = entry.getValue();
					// Null entries and Lazy values that are not yet loaded are left out of the
					// output rather than written as null.
					if (value == null)
						continue;
					if (value instanceof Lazy<?>) {
						if(!((Lazy<?>) value).isLoaded()) {
							continue;
						}
					}
					// Example: if data has a key parent whose value is a CdsData being written
					// higher up the path, the parent key is dropped from the output.
					if (v.contains(value))
						continue;
					gen.writeFieldName(entry.getKey());
					gen.writeObject(value);
				}
				gen.writeEndObject();
			} finally {
				v.remove(data);
			}
		}
	}

}
