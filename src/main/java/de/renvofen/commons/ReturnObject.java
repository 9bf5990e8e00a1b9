package de.renvofen.commons;

/**
 * Hält ein Ergebnis, das z.B. in einem Lambda oder einem Dialog gesetzt und danach gelesen wird.
 */
public class ReturnObject<T>
{
	private T	object;

	public T getObject()
	{
		return object;
	}

	public void setObject(T object)
	{
		this.object = object;
	}
}
