/*
 * Describes one named message as an ordered list of fields and moves its bytes in and out of a
 * ByteBuffer. read fills each field from consecutive buffer bytes in list order, and write puts
 * them back in that same order, so field order is the wire layout. Input messages on a graphic
 * screen force their fields to uppercase; addField applies that rule as a field joins and
 * setGraphic reapplies it to every field already added.
 */
package de.taldania.spgtm.mfs;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSG implements Cloneable
{
	public static enum Type
	{
		input, output;
	}

	private List<MField> fields;
	private Type type;
	private String label;
	private String nxt;
	/**
	 * Defaults to true, so fields added to an input message before setGraphic(false) stay
	 * uppercase until then.
	 */
	private boolean graphic = true;
	private Logger logger;

	public MSG(String label, Type type)
	{
		this.fields = new ArrayList<MField>();
		this.label = label;
		this.type = type;
	}

	public void addField(MField field)
	{
		// The uppercase choice is fixed here when the field joins and changes later only through
		// setGraphic.
		field.setUppercase(this.type == Type.input && this.graphic);
		this.fields.add(field);
	}

	public Type getType()
	{
		return this.type;
	}

	public String getLabel()
	{
		return this.label;
	}

	public String getNxt()
	{
		return this.nxt;
	}

	public void setNxt(String nxt)
	{
		this.nxt = nxt;
	}

	public MField getMField(String name)
	{
		for (MField field : this.fields)
		{
			if (name.equals(field.getLabel()))
			{
				return field;
			}
		}
		return null;
	}

	public Iterable<MField> getMFields()
	{
		return this.fields;
	}

	public void read(ByteBuffer buffer)
	{
		for (Iterator<MField> it = this.fields.iterator(); it.hasNext();)
		{
			MField field = it.next();
			// Fields with a system literal take no bytes from the buffer.
			if (field.getSystemLiteral() != null)
			{
				continue;
			}

			byte[] value = new byte[field.getLength()];
			try
			{
				// ByteBuffer.get with a length throws BufferUnderflowException without copying
				// anything when too few bytes remain, so the catch copies what is left by hand.
				buffer.get(value, 0, value.length);
			}
			catch (BufferUnderflowException ex)
			{
				int bytesLeft = buffer.remaining();
				// The tail of value stays zero; e.g. a 10-byte field with 4 bytes left gets those
				// 4 bytes followed by 6 zero bytes.
				buffer.get(value, 0, bytesLeft);
				int fieldsToGo = 0;
				// Draining the iterator clears every later field and also ends the outer loop
				// after this field.
				while (it.hasNext())
				{
					fieldsToGo++;
					it.next().setMessage(null);
				}

				String err = "only " + buffer.limit() + " bytes received for " + getLabel() + ". " + field.getLabel()
						+ " is trunacted to " + bytesLeft + "bytes";
				if (fieldsToGo > 0)
				{
					err += " and " + fieldsToGo + " fields remains unfilled";
				}
				getLogger().log(Level.INFO, err, ex);
			}
			field.setMessage(value);
		}
	}

	/**
	 * Writes every field, system-literal ones included, back to back; the buffer needs room for
	 * the sum of their message lengths.
	 */
	public void write(ByteBuffer buffer)
	{
		for (MField field : this.fields)
		{
			buffer.put(field.getMessage());
		}
	}

	public void dump(OutputStream stream)
	{
		PrintStream out = new PrintStream(stream, true);
		for (MField field : this.fields)
		{
			out.println(field);
		}
	}

	public String getContentOfFirstField()
	{
		if (this.fields.isEmpty())
		{
			return null;
		}
		return this.fields.get(0).getStringValue();
	}

	public void setContentOfFirstField(String content)
	{
		if (this.fields.isEmpty())
		{
			return;
		}
		this.fields.get(0).setStringValue(content);
	}

	public String getContent(int index)
	{
		if (this.fields.isEmpty() || index >= this.fields.size())
		{
			return null;
		}
		return this.fields.get(index).getStringValue();
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// super.clone would share the field list, so a list of cloned fields replaces it; the
		// other members stay shared with the original.
		MSG msg = (MSG) super.clone();
		msg.fields = new ArrayList<MField>();
		for (MField mf : this.fields)
		{
			msg.fields.add((MField) mf.clone());
		}
		return msg;
	}

	public String getImsLogString()
	{
		String out = "";
		for (MField field : this.fields)
		{
			out += field.getImsLogString();
			out += ";";
		}
		return out;
	}

	@Override
	public String toString()
	{
		String out = "";
		if (this.type == Type.input)
		{
			out += "MID:";
		}
		else
		{
			out += "MOD:";
		}
		out += this.label;
		out += ";";
		for (MField field : this.fields)
		{
			out += field;
			out += " | ";
		}
		return out;
	}

	private Logger getLogger()
	{
		if (this.logger == null)
		{
			this.logger = Logger.getLogger(getClass().getPackage().getName());
		}
		return this.logger;
	}

	/**
	 * Walks every existing field because addField applies the uppercase rule only once, when a
	 * field joins.
	 */
	public void setGraphic(boolean graphic)
	{
		this.graphic = graphic;

		boolean uppercase = graphic && this.type == Type.input;
		for (MField mf : this.fields)
		{
			mf.setUppercase(uppercase);
		}
	}

	public boolean getGraphic()
	{
		return this.graphic;
	}

	public void markCursorField(String cursorField)
	{
		if (cursorField == null)
		{
			return;
		}

		MField mf = getMField(cursorField);
		if (mf == null)
		{
			return;
		}

		mf.setCursorField(true);
	}
}
