/*
 * Holds one parsed operand: whether it is a literal or a positional parameter, an optional keyword
 * and an ordered list of parameter strings.
 */
package de.taldania.spgtm.mfs;

import java.util.ArrayList;
import java.util.List;

public class MfsOperand
{
	private boolean literal = false;
	private boolean posParam = false;
	private String keyWord = null;
	private List<String> params = new ArrayList<String>();

	public MfsOperand()
	{
	}

	public boolean isLiteral()
	{
		return literal;
	}

	public void setLiteral(boolean literal)
	{
		this.literal = literal;
	}

	public String getKeyWord()
	{
		return keyWord;
	}

	public void setKeyWord(String keyWord)
	{
		this.keyWord = keyWord;
	}

	public List<String> getParams()
	{
		return params;
	}

	public String getParam(int i)
	{
		// Out-of-range indexes, negative ones included, yield null instead of an exception.
		if (i < 0 || i >= params.size())
		{
			return null;
		}
		return params.get(i);
	}

	public void setParams(List<String> params)
	{
		// Keeps the caller's list itself, so later changes to it show through getParams.
		this.params = params;
	}

	public void setPosParam(boolean posParam)
	{
		this.posParam = posParam;
	}

	public boolean isPosParam()
	{
		return this.posParam;
	}
}
