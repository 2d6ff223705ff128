package br.gov.branotor.icp.dsig;

/**
 * Type with no fields or methods; Assinador passes one instance to
 * CallbackHandlerImpl.setCallback.
 */
public final class EmptyCallback
{
}
