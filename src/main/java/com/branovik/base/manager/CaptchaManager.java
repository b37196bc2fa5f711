/*
 * Draws 120x40 PNG captchas of four characters. Each answer is kept in memory under a random
 * requestId with an expiry five minutes ahead. generateImage also sweeps out expired entries.
 * verify removes the entry it checks, so an answer is good for exactly one check, right or wrong.
 */
package com.branovik.base.manager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.springframework.stereotype.Component;

/**
 * 图形验证码，每个验证码只能校验一次，5分钟后过期
 */
@Component
public class CaptchaManager {

	/**
	 * 32 symbols without I, O, 0 or 1, giving 32^4 = 1,048,576 possible four-character answers.
	 */
	private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	private final Random random = new SecureRandom();

	private static final long EXPIRE = 5 * 60 * 1000L;

	/**
	 * requestId to a pair of the answer text and its expiry time in epoch milliseconds.
	 */
	private final Map<String, Map.Entry<String, Long>> codes = new ConcurrentHashMap<>();

	public Map<String, String> generateImage() {
		BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 120, 40);
		// Six noise lines in colours with each channel below 200, lighter on average than the text
		// below.
		for (int i = 0; i < 6; i++) {
			g.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
			g.drawLine(random.nextInt(120), random.nextInt(40), random.nextInt(120), random.nextInt(40));
		}
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			char c = CHARS.charAt(random.nextInt(CHARS.length()));
			text.append(c);
			g.setColor(new Color(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
			// Characters sit at x = 10, 37, 64 and 91, with a baseline jittered between 27 and 32
			// inside the 40-pixel height.
			g.drawString(String.valueOf(c), 10 + i * 27, 30 + random.nextInt(6) - 3);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		long now = System.currentTimeMillis();
		// Expired entries are removed only here, so they linger until the next image is requested.
		codes.values().removeIf(code -> code.getValue() < now);
		String requestId = UUID.randomUUID().toString();
		// Expiry is now plus 300,000 ms; an image made at t = 1,000,000 still verifies at exactly
		// 1,300,000.
		codes.put(requestId, Map.entry(text.toString(), now + EXPIRE));
		return Map.of("requestId", requestId, "img",
				"data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray()));
	}

	/**
	 * 校验验证码，不区分大小写，校验后即失效
	 */
	public boolean verify(String requestId, String captcha) {
		// ConcurrentHashMap.remove(null) throws NullPointerException, hence the null check before
		// removing.
		Map.Entry<String, Long> code = requestId == null ? null : codes.remove(requestId);
		// equalsIgnoreCase(null) is false, so a missing captcha fails, while ab3k matches an
		// answer AB3K.
		return code != null && code.getValue() >= System.currentTimeMillis() && code.getKey().equalsIgnoreCase(captcha);
	}
}
