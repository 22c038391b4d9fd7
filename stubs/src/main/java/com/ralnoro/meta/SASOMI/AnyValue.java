/* Stand-in for the vendor platform's metadata server interfaces (CORBA, see README, "Stand-ins"): a CORBA Any that holds a value in memory. */
package com.ralnoro.meta.SASOMI;

import java.io.Serializable;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/** Holds one value; extracting it as another kind than it was inserted throws BAD_OPERATION. */
final class AnyValue extends Any {
	private static final long serialVersionUID = 1L;

	private Object value;

	AnyValue(Object value) {
		this.value = value;
	}

	private <T> T get(Class<T> kind) {
		if (!kind.isInstance(value)) {
			throw new BAD_OPERATION("the Any holds " + value);
		}
		return kind.cast(value);
	}

	public boolean equal(Any other) {
		return other instanceof AnyValue && java.util.Objects.equals(value, ((AnyValue) other).value);
	}

	/**
	 * type() throws NO_IMPLEMENT here, where a CORBA Any returns its value's type code.
	 */
	public TypeCode type() {
		throw new NO_IMPLEMENT("type codes");
	}

	public void type(TypeCode t) {
		throw new NO_IMPLEMENT("type codes");
	}

	public void read_value(InputStream is, TypeCode t) {
		throw new NO_IMPLEMENT("streams");
	}

	public void write_value(OutputStream os) {
		throw new NO_IMPLEMENT("streams");
	}

	public OutputStream create_output_stream() {
		throw new NO_IMPLEMENT("streams");
	}

	public InputStream create_input_stream() {
		throw new NO_IMPLEMENT("streams");
	}

	public short extract_short() { return get(Short.class); }
	public void insert_short(short s) { value = s; }
	public int extract_long() { return get(Integer.class); }
	public void insert_long(int i) { value = i; }
	public long extract_longlong() { return get(Long.class); }
	public void insert_longlong(long l) { value = l; }
	/**
	 * Unsigned kinds share the signed ones' Java classes, so a short extracts as ushort (likewise
	 * long, char, string), where a CORBA Any throws BAD_OPERATION.
	 */
	public short extract_ushort() { return get(Short.class); }
	public void insert_ushort(short s) { value = s; }
	public int extract_ulong() { return get(Integer.class); }
	public void insert_ulong(int i) { value = i; }
	public long extract_ulonglong() { return get(Long.class); }
	public void insert_ulonglong(long l) { value = l; }
	public float extract_float() { return get(Float.class); }
	public void insert_float(float f) { value = f; }
	public double extract_double() { return get(Double.class); }
	public void insert_double(double d) { value = d; }
	public boolean extract_boolean() { return get(Boolean.class); }
	public void insert_boolean(boolean b) { value = b; }
	public char extract_char() { return get(Character.class); }
	public void insert_char(char c) { value = c; }
	public char extract_wchar() { return get(Character.class); }
	public void insert_wchar(char c) { value = c; }
	public byte extract_octet() { return get(Byte.class); }
	public void insert_octet(byte b) { value = b; }
	public Any extract_any() { return get(Any.class); }
	public void insert_any(Any a) { value = a; }
	public org.omg.CORBA.Object extract_Object() { return get(org.omg.CORBA.Object.class); }
	public void insert_Object(org.omg.CORBA.Object o) { value = o; }
	public void insert_Object(org.omg.CORBA.Object o, TypeCode t) { value = o; }
	/**
	 * Any Serializable value, a String or boxed number included, extracts here without the type
	 * code check of a CORBA Any.
	 */
	public Serializable extract_Value() { return get(Serializable.class); }
	public void insert_Value(Serializable v) { value = v; }
	public void insert_Value(Serializable v, TypeCode t) { value = v; }
	public String extract_string() { return get(String.class); }
	public void insert_string(String s) { value = s; }
	public String extract_wstring() { return get(String.class); }
	public void insert_wstring(String s) { value = s; }
	public TypeCode extract_TypeCode() { return get(TypeCode.class); }
	public void insert_TypeCode(TypeCode t) { value = t; }
}
