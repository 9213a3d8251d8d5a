package com.drarinex.caas.common.functional;

/**
 * A class implementing functional style programming using the classes and
 * interfaces in this package. Its purpose is to help clarify code blocks that
 * involve runnable objects or thunks.
 *
 */
public class Functions
{
  /**
   * Utility method to construct an object of type {@link FuncNoArg} intended to
   * return several arguments.
   *
   * @param values
   *          The values to be returned by the returned object.
   * @return The object generated.
   *
   */
  public static <T> FuncNoArg<T[]> funcNoArgMany(final T... values)
  {
    return new FuncNoArg<T[]>()
    {
      /** {@inheritDoc} */
      @Override
      public T[] exec()
      {
        return values;
      }
    };
  }


  /**
   * Create a functional object which returns its argument.
   *
   * @return The functional object.
   *
   */
  public static <T> Func<T, T> returnsArg()
  {
    return new Func<T, T>()
    {
      /** {@inheritDoc} */
      @Override
      public T exec(final T arg)
      {
        return arg;
      }
    };
  }
}
