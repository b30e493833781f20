-- Load balancer DNS records kept by DnsHandler (MysqlConnector). Load as the database's root.
CREATE DATABASE IF NOT EXISTS sipcloud;
CREATE TABLE IF NOT EXISTS sipcloud.lb_records (
  name VARCHAR(255) NOT NULL PRIMARY KEY,
  address VARCHAR(64) NOT NULL,
  port VARCHAR(8) NOT NULL
);
CREATE USER IF NOT EXISTS 'sipcloud'@'localhost' IDENTIFIED BY 'sipcloud';
GRANT ALL PRIVILEGES ON sipcloud.* TO 'sipcloud'@'localhost';
