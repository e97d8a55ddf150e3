package cn.lansatec.falcon.zk4j.zookeeper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 属性文件的工具类
 *
 */
public class ResourceUtil {
    /**
     * 解析类路径下的 application.properties 属性文件
     *
     * @return
     * @throws IOException
     */
    public static Properties getPro() throws IOException {
        // If application.properties is not on the classpath, in stays null and load throws.
        InputStream in = null;
        try {
            Properties prop = new Properties();
            in = Thread.currentThread().getContextClassLoader().getResourceAsStream("application.properties");
            prop.load(in);
            return prop;
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Always closes the stream it is given, even on success.
     */
    public static Properties getPro(InputStream in) throws IOException {
        try {
            Properties prop = new Properties();
            prop.load(in);
            return prop;
        } finally {
            in.close();
        }
    }

}
