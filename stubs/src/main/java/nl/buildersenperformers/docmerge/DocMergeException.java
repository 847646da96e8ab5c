/*
 * Stand-in for DocMergeException of the buildersenperformers docmerge library, which is not
 * available.
 */
package nl.buildersenperformers.docmerge;

public class DocMergeException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DocMergeException(Throwable pCause)
    {
        super(pCause);
    }
}
