/*
 * Starts the Spring Boot application and scans components under com.branovik, so beans from the
 * base packages load alongside the auth server's own.
 */
package com.branovik.auth.server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.branovik")
public class AuthServerApplication {

	public static void main(String[] args) {
		SpringApplication.run(AuthServerApplication.class, args);
	}
}
