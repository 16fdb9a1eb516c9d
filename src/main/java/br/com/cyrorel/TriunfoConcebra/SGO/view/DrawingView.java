package br.com.cyrorel.TriunfoConcebra.SGO.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DrawingView extends TouchImageView {

	// Distância mínima para o traço avançar
	private static final float TOUCH_TOLERANCE = 4;
	
	// Array que contém as linhas já desenhadas
	private ArrayList<StrokeData> lines;
	
	// Coordenadas do touch
	private float mX, mY;
	
	// Variáveis que contêm os dados das linhas sendo feitas com o touch
	private Path mPath, circlePath;
	/**
	 * originalPaint and currentPaint refer to the same Paint, so setColor and setLineWidth change
	 * the stroke in progress too.
	 */
	private Paint circlePaint, currentPaint, originalPaint;
	
	// Permite desenhar?
	private boolean drawingEnabled;

	public DrawingView(Context context) {
		super(context);
		sharedConstructing(context);
	}

	public DrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		sharedConstructing(context);
	}

	public DrawingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		sharedConstructing(context);
	}

	/**
	 * Método que será chamado em todos os construtores para inicialização dos valores
	 * 
	 * @param c
	 */
	private void sharedConstructing(Context c) {
		// variáveis default a serem usadas (altere se necessário)
		int corDefault = Color.argb(255, 255, 0, 0);
		float widthDefault = 8;
		
		lines = new ArrayList<StrokeData>();
		mPath = new Path();
		circlePath = new Path();
		circlePaint = new Paint();

		circlePaint.setAntiAlias(true);
		circlePaint.setColor(Color.argb(204, 255, 255, 255));
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeJoin(Paint.Join.MITER);
		circlePaint.setStrokeWidth(widthDefault);
		currentPaint = new Paint();
		
		currentPaint.setAntiAlias(true);
		currentPaint.setColor(corDefault);
		currentPaint.setStyle(Paint.Style.STROKE);
		currentPaint.setStrokeJoin(Paint.Join.ROUND);
		currentPaint.setStrokeWidth(widthDefault);
		
		// Aliases the same object; strokes already finished keep their own copy made in touch_up.
		originalPaint = currentPaint;
		setOnTouchListener(touchListener);
	}

	/**
	 * Altera a cor da caneta
	 * 
	 * @param cor
	 */
	public void setColor(int cor) {
		originalPaint.setColor(cor);
	}

	/**
	 * Altera o tamanho da linha
	 * 
	 * @param width
	 */
	public void setLineWidth(float width) {
		originalPaint.setStrokeWidth(width);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Primeiramente, salva o estado atual do desenho
		canvas.save();
		// Faz as matrizes do canvas e do zoom ficarem iguais (para poder fazer o desenho exatamente onde esta sendo tocado)
		Matrix matrix = getMatrix();
		// Finished strokes are stored in image coordinates, so the view matrix is applied before
		// drawing them to follow zoom and pan.
		canvas.concat(matrix);
		
		// Desenha todas as linhas salvas
		for (int index = 0; index < lines.size(); index++)
			canvas.drawPath(lines.get(index).getPath(), lines.get(index).getPaint());
		
		// Desenha a linha que esta sendo escrita no momento
		canvas.drawPath(mPath, currentPaint);
		// Cursor ring around the last accepted touch point; touch_up clears it.
		canvas.drawPath(circlePath, circlePaint);
		
		// Restaura o estado anterior (do estado sem zoom)
		canvas.restore();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	private void touch_start(float x, float y) {
		mPath.reset();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
	}

	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);

		// Points less than 4 units from the last one on both axes are ignored, filtering jitter;
		// e.g. a move of 3 by 3 adds nothing.
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// Curves toward the midpoint using the previous point as control, which smooths the
			// stroke.
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;

			circlePath.reset();
			circlePath.addCircle(mX, mY, 30, Path.Direction.CW);
		}
	}

	private void touch_up() {
		try {
			mPath.lineTo(mX, mY);
			// Cópia da caneta, para que mudanças de cor/tamanho não alterem as linhas já feitas
			lines.add(new StrokeData(mPath, new Paint(currentPaint)));
			circlePath.reset();
			// A new Path is needed because reset() on the old one would erase the stroke just
			// saved.
			mPath = new Path();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Apaga a última linha adicionada
	 * @return Se a linha foi apagada com sucesso
	 */
	public boolean undo() {
		if (!lines.isEmpty()) {
			// Removes the most recent stroke first.
			lines.remove(lines.size() - 1);
			invalidate();
			return true;
		}
		return false;
	}

	/**
	 * Repeats undo until it returns false, which happens once lines is empty.
	 */
	public void clear() {
		while (undo());
	}

	private OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (isDrawingEnabled() && event.getPointerCount() == 1) {
				// mv[4] is taken as the uniform scale and mv[2], mv[5] as translation; e.g. scale
				// 2 and translation 100 map a touch at x=300 to 100.
				float[] mv = new float[9];
				getMatrix().getValues(mv);

				// Calcula a posição correta do desenho de acordo com o zoom/pan
				float[] newCoords = {
						(event.getX() * (1 / mv[4])) - (mv[2] / mv[4]),
						(event.getY() * (1 / mv[4])) - (mv[5] / mv[4])
				};

				if (event.getPointerCount() == 1) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						touch_start(newCoords[0], newCoords[1]);
						invalidate();
						break;
					case MotionEvent.ACTION_MOVE:
						touch_move(newCoords[0], newCoords[1]);
						invalidate();
						break;
					case MotionEvent.ACTION_UP:
						touch_up();
						invalidate();
						break;
					}
				}
			}
			// Always consumes the event, even when drawing is disabled or several pointers are
			// down.
			return true;
		}
	};

	public boolean isDrawingEnabled() {
		return drawingEnabled;
	}

	public void setDrawingEnabled(boolean drawingEnabled) {
		this.drawingEnabled = drawingEnabled;
		// Drawing and zoom are mutually exclusive so one-finger touches are not read as both a
		// stroke and a pan.
		setZoomEnabled(!drawingEnabled);
	}

	/**
	 * Esta class contem o path (linha criada através das coordenadas do click) e a paint (que
	 * é o "lápis" que desenha tal linha)
	 *  
	 */
	private class StrokeData {

		private final Path path;
		private final Paint paint;

		public StrokeData(Path p, Paint c) {
			path = p;
			paint = c;
		}

		public Path getPath() {
			return path;
		}

		public Paint getPaint() {
			return paint;
		}
	}

}
