/*
 * Sends one attachment to the server synchronously through SaveAnexoRequest and reports success as
 * a boolean; any exception is printed and becomes false.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.services;

import android.content.Context;

import br.com.cyrorel.TriunfoConcebra.SGO.data.Anexo;
import br.com.cyrorel.TriunfoConcebra.SGO.services.api.SaveAnexoRequest;

public class AnexoService
{
	private static String TAG = "AnexoService";

	public static boolean enviarAnexo(Context ctx, Anexo anexo)
	{
		boolean retVal = false;
		try
		{
			retVal = new SaveAnexoRequest(ctx, anexo).execute();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}
}
