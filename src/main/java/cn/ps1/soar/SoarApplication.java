package cn.ps1.soar;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the approval back end: the services, the framework's stand-ins and the FlowDao mapper.
 */
@SpringBootApplication(scanBasePackages = { "cn.ps1.soar", "cn.ps1.aolai" })
@MapperScan("cn.ps1.soar.dao")
public class SoarApplication {

    public static void main(String[] args) {
        SpringApplication.run(SoarApplication.class, args);
    }
}
