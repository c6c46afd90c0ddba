package kd.ai.chatbi.common.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;

import javax.imageio.ImageIO;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

/**
 * 文字头像：以名称首字生成 PNG 图片
 */
public class LetterAvatarUtil {

    private static final int SIZE = 120;
    private static final Color ENABLED_COLOR = new Color(0x27, 0x6F, 0xF5);
    private static final Color DISABLED_COLOR = new Color(0xBF, 0xBF, 0xBF);

    private LetterAvatarUtil() {
    }

    /**
     * @param text    名称，取首字
     * @param enabled 启用为蓝底，停用为灰底
     * @return PNG 图片的 Base64 编码
     */
    public static String generateAvatar(String text, boolean enabled) {
        String letter = text == null || text.isEmpty() ? "" : text.substring(0, text.offsetByCodePoints(0, 1)).toUpperCase();
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(enabled ? ENABLED_COLOR : DISABLED_COLOR);
            g.fillRoundRect(0, 0, SIZE, SIZE, SIZE / 4, SIZE / 4);
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, SIZE / 2));
            FontMetrics fm = g.getFontMetrics();
            int x = (SIZE - fm.stringWidth(letter)) / 2;
            int y = (SIZE - fm.getHeight()) / 2 + fm.getAscent();
            g.drawString(letter, x, y);
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * 把 Base64 编码的 PNG 存入附件服务
     *
     * @return 存储后的实际路径
     */
    public static String parseBase64ToPicture(String base64, String fileName) {
        byte[] bytes = Base64.getDecoder().decode(base64);
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        String name = fileName + ".png";
        String path = RequestContext.get().getTenantId() + "/" + RequestContext.get().getAccountId() + "/avatar/" + name;
        String upload = fileService.upload(new FileItem(name, path, new ByteArrayInputStream(bytes)));
        return fileService.getFileServiceExt().getRealPath(upload);
    }
}
