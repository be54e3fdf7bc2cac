/*
 * Wraps a general stack so it holds DataType values. Reads go through an underflow check, and the
 * reordering operations are built from push, pop and peek.
 */
package uk.co.dralaza.mobile.workmobile.evaluator;

import uk.co.dralaza.mobile.collections.Stack;

final class DataStack
{
	private Stack stack;
	
	public DataStack()
	{
		this.stack = new Stack();
	}
	
	public void dup()
	{
		this.push(this.peek());
	}
	
	/**
	 * With a below b on top, the result is a, b, a, b, so the top pair is copied.
	 */
	public void dup2()
	{
		final DataType d1 = this.pop();
		final DataType d2 = this.peek();
		this.push(d1);
		this.push(d2);
		this.push(d1);
	}
	
	public boolean isEmpty()
	{
		return this.stack.isEmpty();
	}
	
	public DataType peek()
	{
		if (this.size() == 0)
		{
			throw new StackUnderflowException();
		}
		
		return (DataType)this.stack.peek();
	}
	
	public DataType pop()
	{
		final DataType obj = this.peek();
		this.stack.pop();
		return obj;
	}
	
	public void push(final DataType obj)
	{
		this.stack.push(obj);
	}
	
	public int size()
	{
		return this.stack.size();
	}
	
	public void swap()
	{
		final DataType d1 = this.pop();
		final DataType d2 = this.pop();
		this.push(d1);
		this.push(d2);
	}
	
	/**
	 * Moves the top item under the next two: a, b, c with c on top become c, a, b.
	 */
	public void swap2()
	{
		final DataType d1 = this.pop();
		final DataType d2 = this.pop();
		final DataType d3 = this.pop();
		this.push(d1);
		this.push(d3);
		this.push(d2);
	}
}
