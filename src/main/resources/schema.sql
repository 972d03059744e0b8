-- Tables of the forum API. posts and threads are filled by INSERT ... SELECT with no column
-- list, so their columns stand in the order of those statements.
CREATE TABLE IF NOT EXISTS users (
    id INT AUTO_INCREMENT PRIMARY KEY,
    username VARCHAR(255),
    about TEXT,
    name VARCHAR(255),
    email VARCHAR(255) NOT NULL UNIQUE,
    isAnonymous BOOLEAN NOT NULL DEFAULT FALSE
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS forums (
    id INT AUTO_INCREMENT PRIMARY KEY,
    short_name VARCHAR(255) NOT NULL UNIQUE
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS threads (
    id INT AUTO_INCREMENT PRIMARY KEY,
    forum INT,
    title VARCHAR(255),
    isClosed BOOLEAN,
    isDeleted BOOLEAN,
    user INT,
    date DATETIME,
    message TEXT,
    slug VARCHAR(255)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS posts (
    id INT AUTO_INCREMENT PRIMARY KEY,
    forum INT,
    thread INT,
    user INT,
    message TEXT,
    isApproved BOOLEAN,
    isDeleted BOOLEAN,
    isEdited BOOLEAN,
    isHighlighted BOOLEAN,
    isSpam BOOLEAN,
    date DATETIME,
    parent INT
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS follows (
    id INT AUTO_INCREMENT PRIMARY KEY,
    id1 INT NOT NULL,
    id2 INT NOT NULL,
    UNIQUE (id1, id2)
) DEFAULT CHARSET = utf8mb4;
