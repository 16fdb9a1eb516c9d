package br.com.cyrorel.TriunfoConcebra.SGO.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.cyrorel.TriunfoConcebra.SGO.DrawingActivity;
import br.com.cyrorel.TriunfoConcebra.SGO.MainActivity;
import br.com.cyrorel.TriunfoConcebra.SGO.PhotoViewerActivity;
import br.com.cyrorel.TriunfoConcebra.SGO.R;

import java.io.File;
import java.text.DecimalFormat;

public class ImagemView extends RelativeLayout {
	
	private final TextView txtNome, txtTamanho;
	private final ImageView btnExcluir, btnImagem;

	/**
	 * Esta é a view usada para a representação de uma imagem na tela de nova ocorrência
	 * O comportamento da view segue o parâmetro readOnly.
	 * @param context
	 * @param nome Nome da imagem
	 * @param f Arquivo da imagem
	 * @param readOnly Caso seja :
	 * 			-true, o usuário não poderá alterar a imagem, nem excluir a mesma.
	 * 			-false, o usuário poderá editar a imagem e também excluí-la.
	 * 
	 */
	public ImagemView(Context context, String nome, final File f, final boolean readOnly) {
		super(context);
        LayoutInflater.from(context).inflate(R.layout.view_ocorrencia_image, this);
		
		txtNome = (TextView) findViewById(R.id.v_ocorrencia_image_nome);
		txtTamanho = (TextView) findViewById(R.id.v_ocorrencia_image_tamanho);
		
		btnExcluir = (ImageView) findViewById(R.id.v_ocorrencia_image_button_excluir);
		btnImagem = (ImageView) findViewById(R.id.v_ocorrencia_image_button_image);
		
		findViewById(R.id.v_ocorrencia_image_row).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Read-only rows open the viewer; editable ones open the drawing screen on the
				// same file path.
				if (readOnly) {
					Intent i = new Intent(MainActivity.getInstance(), PhotoViewerActivity.class);
					i.putExtra("path", f.getAbsolutePath());
					MainActivity.getInstance().startActivity(i);
				} else {
					Intent i = new Intent(MainActivity.getInstance(), DrawingActivity.class);
					i.putExtra("file", f.getAbsolutePath());
					MainActivity.getInstance().startActivity(i);
				}
			}
		});
		
		txtNome.setText(nome);
		txtTamanho.setText( sizeToString(f.length()));
		
		btnExcluir.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Runs through MainActivity's instance, so it must exist when the delete button is
				// clicked.
				MainActivity.getInstance().runOnUiThread( new Runnable() {
					
					@Override
					public void run() {
						new AlertDialog.Builder(getContext())
						.setTitle("Exluir imagem")
						.setMessage("Deseja excluir esta imagem?")
						.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The result of delete() is not checked; the view is removed from
								// its parent even if the file remains.
								f.delete();
								((ViewGroup)getParent()).removeView(ImagemView.this);
							}
						})
						.setNegativeButton("NÃO", null)
						.show();
					}
				});
			}
		});
		
		// Quando a opção readOnly estiver ligada, o ícone para excluir não aparecerá
		btnExcluir.setVisibility(readOnly?GONE:VISIBLE);
	}
	
	/**
	 * Formata o tamanho do arquivo
	 * Estilo B, kB, MB, GB, TB
	 * 
	 * @param size
	 * @return String já formatada
	 */
	public static String sizeToString(long size) {
		// Zero and negative sizes return "0" with no unit, which also keeps log10 off zero and
		// negative numbers.
		if (size <= 0) return "0";
		final String[] unidade = new String[] { "B", "kB", "MB", "GB", "TB" };
		// Unit index is floor(log base 1024 of size); e.g. 1536 gives index 1 and prints "1.5 kB".
		// Sizes of 1024^5 and above would give index 5, outside the unit array.
		int digitos = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitos)) + " " + unidade[digitos];
	}

}
