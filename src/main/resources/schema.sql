-- Schema of the service's database (MariaDB). Safe to load again: it creates only what is missing.

CREATE TABLE IF NOT EXISTS base_user (
	id INT AUTO_INCREMENT PRIMARY KEY,
	token VARCHAR(64),
	token_validity TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
	first_name VARCHAR(30),
	last_name VARCHAR(30),
	username VARCHAR(255) UNIQUE,
	name_confirmed BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS fb_user (
	eo_id INT NOT NULL,
	fb_id VARCHAR(64) NOT NULL PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS google_user (
	eo_id INT NOT NULL,
	google_id VARCHAR(255) NOT NULL PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS user_cache (
	user_id INT PRIMARY KEY,
	event_list_last_update BIGINT
);

CREATE TABLE IF NOT EXISTS events (
	id INT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(100) NOT NULL,
	place VARCHAR(200),
	hour INT,
	minute INT,
	description TEXT
);

CREATE TABLE IF NOT EXISTS event_cache (
	event_id INT PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS user_event (
	user_id INT NOT NULL,
	event_id INT NOT NULL,
	UNIQUE (user_id, event_id)
);

CREATE TABLE IF NOT EXISTS event_availability (
	userID INT NOT NULL,
	eventID INT NOT NULL,
	availableDate DATE NOT NULL
);

CREATE TABLE IF NOT EXISTS eo_group (
	group_id INT AUTO_INCREMENT PRIMARY KEY,
	group_name VARCHAR(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS group_cache (
	group_id INT PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS user_group (
	user_id INT NOT NULL,
	group_id INT NOT NULL,
	UNIQUE (user_id, group_id)
);

-- A friend request is a row with confirmed false; once the other user accepts it, it is a friendship.
CREATE TABLE IF NOT EXISTS friend (
	first_user INT NOT NULL,
	second_user INT NOT NULL,
	confirmed BOOLEAN NOT NULL DEFAULT FALSE,
	PRIMARY KEY (first_user, second_user)
);

CREATE OR REPLACE VIEW confirmed_friend AS
	SELECT first_user, second_user FROM friend WHERE confirmed;

CREATE OR REPLACE VIEW friend_request AS
	SELECT first_user, second_user FROM friend WHERE NOT confirmed;
